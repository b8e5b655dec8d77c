/*
 * Writes ControlRluServer rows through the Spring-injected repository: one method builds and saves
 * a complete new record, and the other sets the management virtual IP on an existing record found
 * by RLU code. The repository field is public, so other services query and save through it
 * directly. Both methods catch and log every exception, so callers never learn that a write
 * failed.
 */
package com.welrozo.services;

import com.welrozo.entities.ControlRluServer;
import com.welrozo.repositories.ControlRluServerRepository;

import java.text.MessageFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ControlRluServerService {

    private static final Logger logger = Logger.getLogger(ControlRluServerService.class);

    @Autowired
    public ControlRluServerRepository dataRepository;

    /**
     * Saves a new record with every given field, stamping epoch with the current time; the
     * management virtual IP is not among the parameters and is set later through
     * updateManagementVirtualIp.
     */
    public void addNew(Long id, String rluCode, String currentStatus, String virtualIp, String ipAddress,
            int routerId, boolean preempt, boolean ctrlwithcurrentserver, boolean updateflag, String rlutype,
            String sgwip, String extraip, String subnet, String msf_ip, String msf_sgwip, String rlu_status_ip,
            int msf_ip_port, int msf_sgwip_port, String recordupdatedon) {
        try {
            ControlRluServer controlRluServer = new ControlRluServer();
            controlRluServer.setId(id);
            controlRluServer.setRluCode(rluCode);
            controlRluServer.setCurrentStatus(currentStatus);
            controlRluServer.setVirtualIp(virtualIp);
            controlRluServer.setIpAddress(ipAddress);
            controlRluServer.setRouterId(routerId);
            controlRluServer.setPreempt(preempt);
            controlRluServer.setCtrlwithcurrentserver(ctrlwithcurrentserver);
            controlRluServer.setUpdateflag(updateflag);
            controlRluServer.setRlutype(rlutype);
            controlRluServer.setSgwip(sgwip);
            controlRluServer.setExtraip(extraip);
            controlRluServer.setSubnet(subnet);
            controlRluServer.setMsf_ip(msf_ip);
            controlRluServer.setMsf_sgwip(msf_sgwip);
            controlRluServer.setRlu_status_ip(rlu_status_ip);
            controlRluServer.setMsf_ip_port(msf_ip_port);
            controlRluServer.setMsf_sgwip_port(msf_sgwip_port);
            controlRluServer.setRecordupdatedon(recordupdatedon);
            controlRluServer.setEpoch(Instant.now().toEpochMilli());
            // epochDate is built from the epoch just stored, so both fields describe the same
            // instant.
            controlRluServer.setEpochDate(new Date(controlRluServer.getEpoch().longValue()).toLocaleString());
            dataRepository.save(controlRluServer);
            logger.info(MessageFormat.format("controlRluServer : control Rlu Server data saved. rluCode {0}.", rluCode));
        } catch (Exception ex) {
            logger.error("controlRluServer : Error in adding control rlu server. " +
                    ex.getMessage(),
                    ex);
        }
    }

    public void updateManagementVirtualIp(String managementVirtualIp, String rluCode) {
        try {
            // Empty values are ignored instead of overwriting a stored IP; a null argument throws
            // here, and the catch below logs it.
            if (managementVirtualIp.isEmpty() || rluCode.isEmpty()) {
                return;
            }
            // Only the first record with this RLU code is changed; when no record matches, nothing
            // is saved.
            Optional<ControlRluServer> rluServer = dataRepository.findByRluCode(rluCode).stream().findFirst();
            if (rluServer.isPresent()) {
                rluServer.get().setManagementVirtualIp(managementVirtualIp);
                dataRepository.save(rluServer.get());
            }

        } catch (Exception ex) {
            logger.error("Error in updateManagementVirtualIp. " +
                    ex.getMessage(),
                    ex);
        }
    }

}
