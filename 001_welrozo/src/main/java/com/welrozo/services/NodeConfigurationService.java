/*
 * Stores one node's configuration by copying the given values into a new NodeConfiguration and
 * saving it through the injected repository, with a log line on success.
 */
package com.welrozo.services;

import com.welrozo.entities.NodeConfiguration;
import com.welrozo.repositories.NodeRepository;

import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NodeConfigurationService {
    
    private final static Logger logger = Logger.getLogger(NodeConfigurationService.class);   
    
    /**
     * Set by Spring injection. An instance created outside the container leaves it null, and the
     * resulting failure in addNew is only logged.
     */
    @Autowired
    public NodeRepository dataRepository;
    
    public void addNew(Long _id,String _serverCode, int _nodeid, String _nodeip, String _nodeName, String _ipAddress)
    {
        try{
            NodeConfiguration data = new NodeConfiguration();
            data.setId(_id);
            data.setServerCode(_serverCode);
            data.setNodeId(_nodeid);
            data.setNodeIp(_nodeip);
            data.setNodeName(_nodeName);
            data.setIpAddress(_ipAddress);
            dataRepository.save(data);
            String message = MessageFormat.format("nodeconfiguration : node data saved. nodeid & serverCode {0}, {1}.", _nodeid, _serverCode);
            logger.info(message);
        }catch(Exception ex)
        {
            // Any failure, including a repository error, is logged and swallowed, so callers get
            // no sign that the save did not happen.
            logger.error("nodeconfiguration : Error in adding node details. " + ex.getMessage(), ex);
        }
    }
    
}
