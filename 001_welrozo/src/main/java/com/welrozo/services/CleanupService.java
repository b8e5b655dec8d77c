/*
 * Runs a background maintenance loop that, every few seconds, marks stalled channels stale, purges
 * old channel rows, refreshes extension state and tries to promote backup RLU nodes. Spring starts
 * the worker thread after injection through start(), and destroy() ends it by raising the shared
 * finished flag that run() checks before each pass. Each promotion attempt flows through
 * getHostName, the Switch helper that maps the host name to an eth0 address, and
 * sendUpdateRLUMasterRequest. Only when that call returns "OK" does it mark the RLU row as
 * promoting.
 */
package com.welrozo.services;

import com.welrozo.entities.ActiveChannels;
import com.welrozo.entities.ControlRluServer;
import com.welrozo.helper.Switch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CleanupService implements DisposableBean, Runnable {
    private static final Logger logger = Logger.getLogger(CleanupService.class);
    @SuppressWarnings("unused")
    private Thread thread;
    /**
     * Volatile so the write made by destroy() on the container's shutdown thread is seen by the
     * worker thread's loop check.
     */
    private volatile boolean finished = false;
    /**
     * Injected by Spring before start() runs, so the worker thread never sees these repositories
     * unset.
     */
    @Autowired
    ActiveChannelsService activeChannelsService;
    @Autowired
    ExtensionService extensionService;
    @Autowired
    ControlRluServerService rluService;

    @PostConstruct
    void start() {
        // Uses this bean as the Runnable, so the thread shares the injected services and the
        // finished flag.
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        logger.info("Starting the cleanup service thread");
        boolean executingUpdateLoop = false;
        while (true) {
            // The flag is read only here, at the top of a pass, so shutdown waits for the current
            // pass and its three-second sleep to finish.
            if (finished) {
                return;
            }

            // One try covers the whole pass: an exception in any step skips the remaining steps
            // until the next pass instead of killing the thread.
            try {
                logger.info("Processing the cleanup");

                // The 90000 argument is passed with the current epoch millisecond, so which rows
                // count as trying is decided by the repository query.
                for (ActiveChannels ac : activeChannelsService.dataRepository.findTryingChannels(90000,
                        Instant.now().toEpochMilli())) {
                    logger.info(MessageFormat.format("Marking channel stale for trying channel {0}", ac.getChannelKey().getEntityUser()));
                    // Restamps the epoch with the moment the channel turns stale, so the
                    // time-based stale deletion below works from this new value, not the channel's
                    // old one.
                    ac.setEpoch(Instant.now().toEpochMilli());
                    ac.setEpochDate(new Date(ac.getEpoch()).toLocaleString());
                    ac.setState("stale");
                    activeChannelsService.dataRepository.save(ac);
                    // Called per channel, after the save, so the status update for that user is
                    // recalculated with the channel already stale.
                    activeChannelsService.extensionService
                            .updateCallStatus(ac.getChannelKey().getEntityUser());
                }

                // The same handling as the trying loop, applied to the rows returned by the
                // early-channel query.
                for (ActiveChannels ac : activeChannelsService.dataRepository.findEarlyChannels(90000,
                        Instant.now().toEpochMilli())) {
                    logger.info(MessageFormat.format("Marking channel stale for early channel {0}", ac.getChannelKey().getEntityUser()));
                    ac.setEpoch(Instant.now().toEpochMilli());
                    ac.setEpochDate(new Date(ac.getEpoch()).toLocaleString());
                    ac.setState("stale");
                    activeChannelsService.dataRepository.save(ac);
                    activeChannelsService.extensionService
                            .updateCallStatus(ac.getChannelKey().getEntityUser());
                }

                logger.info("Deleting stale channel.");

                // Runs after both marking loops, but rows marked in this pass carry a fresh epoch,
                // so the 30000 argument decides whether they go now or in a later pass.
                activeChannelsService.dataRepository.deleteStaleChannels(30000,
                        Instant.now().toEpochMilli());

                logger.info("Stale channel deleted.");

                logger.info("Updating extension state.");
                extensionService.dataRepository.updateExtensionState(15000,
                        Instant.now().toEpochMilli());
                logger.info("Extension state updated.");

                // Promotion is skipped entirely until the Switch helper has both a check interval
                // and this node's own eth0 address, which the query below needs.
                if (Switch.checkBackupStatusInterval != null && !Switch.myETH0.isEmpty()) {

                    // get node which is in backup state with RLU server Ip equal to this master node

                    List<ControlRluServer> backupRlus = rluService.dataRepository
                            .findRLUWithBackupStatus(Switch.myETH0, Switch.checkBackupStatusInterval,
                                    Instant.now().toEpochMilli());

                    for (ControlRluServer backupRlu : backupRlus) {
                        // A per-RLU try, so a failure for one node is logged and the loop moves on
                        // to the next backup node.
                        try {
                            if (executingUpdateLoop == true) {
                                logger.info("promote : Still Executing update loop");
                                executingUpdateLoop = false;
                                break;
                            }

                            synchronized (backupRlu.getRluCode()) {

                                logger.info(MessageFormat.format(
                                        "promote : Node {0} found in backup state for last {1} milliseconds.",
                                        backupRlu.getRluCode(), Switch.checkBackupStatusInterval));
                                logger.info(MessageFormat.format(
                                        "promote : Following Node {0} found as backup for rlu {1}. So updating ctrlwithcurrentserver flag as false for node {2}",
                                        backupRlu.getManagementVirtualIp(), backupRlu.getRluCode(),
                                        backupRlu.getManagementVirtualIp()));

                                // A node with no management virtual IP cannot be resolved to a
                                // host, so it is skipped without any request being sent.
                                if (backupRlu.getManagementVirtualIp().isEmpty()) {
                                    logger.info("promote : Unable to find ManagementVirtualIp");
                                    executingUpdateLoop = false;
                                    continue;
                                }

                                // Both lookups return an empty string on failure, and eth0ip stays
                                // empty when no host name was found, so the API call below is
                                // skipped.
                                String hostName = getHostName(backupRlu.getManagementVirtualIp());
                                String eth0ip = "";
                                if (!hostName.isEmpty()) {
                                    eth0ip = Switch.getHostETH0IpByHostName(hostName);
                                }

                                logger.info(MessageFormat.format(
                                        "promote : HostName : {0} & Eth0ip : {1} is found for Virtual Ip {2}.",
                                        hostName, eth0ip, backupRlu.getManagementVirtualIp()));

                                if (!eth0ip.isEmpty()) {
                                    logger.info(MessageFormat.format(
                                            "promote : Calling updateControlWithCurrentServer API for rlu Code {0}.",
                                            backupRlu.getRluCode()));
                                    String apiResult = sendUpdateRLUMasterRequest(eth0ip, backupRlu.getRluCode());
                                    logger.info(MessageFormat.format(
                                            "promote : Result for updateControlWithCurrentServer API for rlu Code {0} is : {1}.",
                                            backupRlu.getRluCode(), apiResult));

                                    // A failed request yields an empty string, which never equals
                                    // "OK", so the row and the Switch status stay unchanged.
                                    if (apiResult.equals("OK")) {
                                        logger.info(MessageFormat.format(
                                                "promote : Updating current status for rlu Code {0}.",
                                                backupRlu.getRluCode()));
                                        // Only the first row with this RLU code is updated; if
                                        // none exists, Switch.updateCurrentStatus still runs.
                                        Optional<ControlRluServer> rluServer = rluService.dataRepository
                                                .findByRluCode(backupRlu.getRluCode()).stream().findFirst();
                                        if (rluServer.isPresent()) {
                                            rluServer.get().setCurrentStatus("promoting to master");
                                            rluService.dataRepository.save(rluServer.get());
                                        }

                                        Switch.updateCurrentStatus(backupRlu.getRluCode());
                                    }
                                }

                                executingUpdateLoop = false;

                            }

                        } catch (Exception ex) {
                            logger.error("promote : Error in Updating rlu status." + ex.getMessage(), ex);
                            executingUpdateLoop = false;
                        } finally {
                            executingUpdateLoop = false;
                        }
                    }

                }

                logger.info("Deleting confirmed channel.");
                // Converts cleanConfirmedChannelsAfter from minutes to milliseconds, e.g. 5 gives
                // 300000L; the long literal keeps the multiplication in long arithmetic.
                activeChannelsService.dataRepository.deleteConfirmedChannels(
                        Switch.cleanConfirmedChannelsAfter * 60000L,
                        Instant.now().toEpochMilli());
                logger.info("Confirmed channel deleted.");
            } catch (Exception ex) {
                logger.error(ex);
            }
            try {
                // A fixed three-second gap between passes; an interrupt is only logged and the
                // loop carries on.
                Thread.sleep(3000);
            } catch (InterruptedException ex) {
                logger.error(ex);
            }
        }

    }

    /**
     * Fetches the host name served at the given management address by running wget, returning the
     * trimmed output or an empty string on any failure.
     */
    public String getHostName(String managementVirtualIp) {
        String hostName = "";
        try {

            String line = "";

            // wget is run directly, without a shell, so the address is passed as a single argument
            String url = "https://" + managementVirtualIp + ":/hostname";
            // Passing an argument array instead of one command string makes exec hand the URL to
            // wget as one argument, with no splitting on spaces.
            String[] command = { "wget", "--no-check-certificate", "-qO-", url };

            logger.info("promote : Wget Hostname Command :" + Arrays.toString(command));

            Process proc = Runtime.getRuntime().exec(command);
            // The exit code is not checked, so a failed wget with no output simply produces an
            // empty host name.
            proc.waitFor();

            BufferedReader outbuf = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            while ((line = outbuf.readLine()) != null) {
                hostName += line;
            }

            // readLine already drops line endings, so this strip and trim mainly remove leftover
            // spaces; output "node1\n" becomes "node1".
            hostName = hostName.replaceAll("(\r\n|\n)", "").trim();

            logger.info("promote : HostName : " + hostName);

            return hostName;

        } catch (IOException ex) {
            logger.error("promote : Error in getting hostName. Error : " + ex.getMessage(), ex);
        } catch (Exception ex) {
            logger.error("promote : Error in getting hostName. Error : " + ex.getMessage(), ex);
        }
        return "";
    }

    /**
     * Sends a GET to port 8989 on the given address, e.g. RLU code "R1" gives a path ending in
     * "/updateControlWithCurrentServer/R1", and returns the response body as text.
     */
    public static String sendUpdateRLUMasterRequest(String eth0ip, String rluCode) {
        String result = "";
        try {

            HttpGet request = new HttpGet(
                    "http://" + eth0ip + ":8989/updateControlWithCurrentServer/" + rluCode);

            // try-with-resources closes the response and then the client even when reading the
            // body throws.
            try (CloseableHttpClient httpClient = HttpClients.createDefault();
                    CloseableHttpResponse response = httpClient.execute(request)) {
                result = EntityUtils.toString(response.getEntity());
            }

        } catch (Exception ex) {
            logger.error("promote : Error in sendUpdateRLUMasterRequest." + ex.getMessage(), ex);
        }

        return result;

    }

    @Override
    public void destroy() {
        finished = true;
    }
}
