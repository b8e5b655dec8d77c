package com.welrozo.services;

import com.welrozo.helper.Switch;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SIPService implements DisposableBean, Runnable {

	private static final Logger logger = Logger.getLogger(SIPService.class);
	private Thread thread;
	private volatile DatagramSocket socket;
	/**
	 * Pool size is read once, when this bean is created.
	 */
	private ExecutorService threadPool = Executors
			.newFixedThreadPool(Switch.parallelThreads);

	@Autowired
	ExtensionService extensionService;
	
	@Autowired
	ActiveChannelsService activeChannelsService;

	/**
	 * The listener thread starts once field injection is done, and binds the port after the 30 s
	 * delay below.
	 */
	@PostConstruct
	void start() {
		this.thread = new Thread(this);
		this.thread.start();
	}

	@Override
	public void run() {
		try {
			Thread.sleep(30000);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
			return;
		}
		// Listens for SIP over UDP on port 9060 until destroy closes the socket.
		try (DatagramSocket server = new DatagramSocket(9060);) {
			socket = server;
			startUDPService(server);
		} catch (Exception ex) {
			logger.error(ex);
		}
	}

	public void startUDPService(DatagramSocket server) {
		while (!server.isClosed()) {
			try {
				// A fresh buffer for each packet, so handlers running in parallel never share one;
				// longer datagrams are cut off.
				DatagramPacket pack = new DatagramPacket(new byte[ChannelHelper.ECHO_MAX], ChannelHelper.ECHO_MAX);
				server.receive(pack);
				logger.info("Packet received");
				threadPool.execute(new PacketHandler(pack, extensionService,activeChannelsService, "11.11.11.11"));
			} catch (Exception e) {
				logger.error("============================================================================================================");
				logger.error(e.getMessage(), e);
				logger.error("============================================================================================================");
			}
		}
	}

	@Override
	public void destroy() throws Exception {
		thread.interrupt();
		threadPool.shutdownNow();
		if (socket != null)
			socket.close();
	}

}
