/*
 * Accepts TCP connections on one port and hands each to a SocketWrapper running on its own thread.
 * A single listener thread owns the ServerSocket, and accepted sockets are kept in socketMap so
 * shutdown() can close them. State moves only from NEW to ACTIVE to STOPPED, so a receiver starts
 * at most once and cannot be restarted.
 */
package com.ixvovex.logback.receiver.socket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketReceiver {

	private static final Logger logger = LoggerFactory.getLogger(SocketReceiver.class);

	public enum State {
		NEW, ACTIVE, STOPPED
	};

	private final int port;

	private Thread socketThread;

	/**
	 * Written by the listener thread and read by shutdown(), hence volatile.
	 */
	private volatile ServerSocket serverSocket;

	private State state;

	/**
	 * A concurrent map, because the listener adds and purges entries while shutdown() may close
	 * and clear them.
	 */
	private Map<Socket, SocketWrapper> socketMap = new ConcurrentHashMap<Socket, SocketWrapper>();

	public SocketReceiver(int port) {
		this.port = port;
		this.state = State.NEW;
	}

	public synchronized void start() throws IOException {

		if (state == State.NEW) {
			socketThread = new Thread(this::listen);
			// Threads created by the listener inherit its daemon flag, so the wrapper threads do
			// not keep the JVM alive either.
			socketThread.setDaemon(true);
			socketThread.setName("SocketReceiver at port " + port);
			socketThread.start();
			state = State.ACTIVE;
		}
	}

	public synchronized void shutdown() {

		if (state == State.ACTIVE) {
			socketThread.interrupt();
			socketThread = null;
			try {
				// Ends a pending accept(); a listener that binds after this sees its interrupt.
				if (serverSocket != null) {
					serverSocket.close();
				}
			} catch (IOException e) {
				// Doesn't matter - exiting anyways
			}

			closeAllAcceptedSockets();

			state = State.STOPPED;
		}
	}

	private synchronized void closeAllAcceptedSockets() {
		socketMap.keySet().forEach(c -> {
			try {
				c.close();
			} catch (IOException e) {
				// Doesn't matter - exiting anyways
			}
		});
		socketMap.clear();
	}

	private void listen() {

		Socket socket = null;

		// Assigning the field exposes the socket to shutdown(), while try-with-resources closes it
		// on every exit from the loop.
		try (ServerSocket serverSocket = this.serverSocket = new ServerSocket(port)) {

			logger.debug("Entering while not interrupted loop");
			// The interrupt flag is read only between accepts. accept() is not unblocked by an
			// interrupt, so shutdown() also closes the server socket.
			while (!Thread.currentThread().isInterrupted()) {
				// A socket accepted in the previous pass is handed off only after the interrupt
				// check, so one accepted just before shutdown is closed below instead of served.
				if (socket != null) {
					logger.debug("socket not null - creating and starting SocketWrapper");
					SocketWrapper socketWrapper = new SocketWrapper(socket);
					// A wrapper closes its socket when it ends.
					socketMap.keySet().removeIf(Socket::isClosed);
					socketMap.put(socket, socketWrapper);
					new Thread(socketWrapper).start();
					socket = null;
				}

				logger.debug("waiting to accept socket");
				socket = serverSocket.accept();
				logger.debug("accepted socket");
			}

		} catch (Exception e) {
			// A close from shutdown() during accept() arrives here as an exception, which is the
			// usual way the loop ends.
			logger.warn("An exception while watching socket server in SocketReceiver, stopping", e);
		}

		logger.debug("Exiting the not interrupted loop");
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				logger.warn("socket exception caught - socket closed");
			}
		}
		logger.debug("is exiting main run loop");
	}

	public State getState() {
		return state;
	}
}
