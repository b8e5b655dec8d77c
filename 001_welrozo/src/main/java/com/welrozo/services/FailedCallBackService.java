/*
 * Records a callback that could not be completed as a new FailedCallBackDetails row.
 */
package com.welrozo.services;

import com.welrozo.entities.FailedCallBackDetails;
import com.welrozo.repositories.FailedCallBackDetailsRepository;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.Instant;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FailedCallBackService {
    private static final Logger logger = Logger.getLogger(FailedCallBackService.class);

    @Autowired
    public FailedCallBackDetailsRepository dataRepository;

    /**
     * Stores the given parties, callback id, host and reason with a fresh state: not expired, not
     * initiated, not detected, not waiting for activity, zero tries and schedule epoch 0. The
     * creation time is the current instant as a Timestamp string in yyyy-mm-dd hh:mm:ss.fffffffff
     * form. Save errors are logged and not thrown, so a caller cannot tell whether the row was
     * written.
     */
    public void addNew(String fromUser, String toUser, String callBackId, String hostName, String expiredReason) {
        try {
            FailedCallBackDetails data = new FailedCallBackDetails();
            data.setFromUser(fromUser);
            data.setToUser(toUser);
            data.setSchedule_Epoch(0L);
            data.setCreatedOn((Timestamp.from(Instant.now())).toString());
            data.setExpired(false);
            data.setExpiredReason(expiredReason);
            data.setInitiated(false);
            data.setNoOfTry(0);
            data.setWaitForActivity(false);
            data.setDetected(false);
            data.setCallBackId(callBackId);
            data.setHostName(hostName);
            dataRepository.save(data);
            String message = MessageFormat.format("callback : New failed callback data saved. fromUser : {0}, toUser : {1}", fromUser,
                    toUser);
            logger.info(message);

        } catch (Exception ex) {
            logger.error(new StringBuilder("callback : Error in adding failed callback details. ")
                    .append(ex.getMessage()).toString(), ex);
        }
    }
}
