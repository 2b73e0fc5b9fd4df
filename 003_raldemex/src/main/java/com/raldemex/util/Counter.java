package com.raldemex.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Enumeration;

/**
 * The class to get monotonic increasing numbers
 *
 */
public class Counter {
	private static final Logger LOGGER = Logger.getLogger(Counter.class);
	
	/**
	 * The starting value comes from generateUID, so two JVMs start at different points; Math.abs
	 * of Long.MIN_VALUE stays negative.
	 */
	private long currentValue = Math.abs(generateUID());
	private static  Counter counter;
	private Counter() {	}
	
	/**
	 * Get the singleton instance of Counter.
	 * 
	 * @return the instance.
	 */
	public static Counter getInstance() {
		synchronized (Counter.class) {
			if (null == counter) {
				counter = new Counter();
			}
		}
		return counter;
	}
	
	/**
	 * Increment and get the current count of this instance.
	 * 
	 * @return monotonic increasing numbers;
	 */
	public synchronized long getValue() {
		// Wraps to 1 rather than overflowing, so the sequence is increasing only until
		// Long.MAX_VALUE.
		if (this.currentValue == Long.MAX_VALUE)
			this.currentValue = 1;
		else
			++this.currentValue;
		return currentValue;
	}
	
	/**
	 * Get an unique number for this JVM, which is presumed to be running on a single machine.
	 *
	 * @return an unique number.
	 */
	public static long generateUID() {
		boolean gotNetworkAddress = false;
		// Time fills the upper 32 bits, the port bits 16 to 31, and the address the low 16 bits;
		// for example port 50000 adds 50000 << 16.
		long id = System.currentTimeMillis() << 32;
		
		// Combine in a port number taken from the OS by opening a ServerSocket,
		//  so it differs from any other JVM on this machine doing the same.
		int p = getServerSocketPort();
		if (-1 == p) {
			id |= (long) (System.identityHashCode(Counter.class) & 0xFFFF) << 16; // fallback when no port is available
		} else {
			id |= (long) (p & 0xFFFF) << 16; // exact port number
		}
		
		// get IP address: last two bytes of the first non-loopback address
		try {
			Enumeration<NetworkInterface> netInterfaces=
					NetworkInterface.getNetworkInterfaces();
			while(netInterfaces.hasMoreElements() && !gotNetworkAddress) {
				NetworkInterface iface = netInterfaces.nextElement();
				Enumeration<InetAddress> addresses = iface.getInetAddresses();
				while(addresses.hasMoreElements()) {
					InetAddress addr = addresses.nextElement();
					if (addr.isLoopbackAddress() || gotNetworkAddress) continue;
					// Bytes are signed, so a byte such as 200 sign-extends and the XOR can flip
					// the upper bits as well.
					id ^= (addr.getAddress()[3] | addr.getAddress()[2] << 8);
					gotNetworkAddress = true;
				}
			}
		} catch (Exception e) {
			LOGGER.debug("Counter.generateUID() - cannot get IP address: "+e);
		}
		
		LOGGER.debug("Counter.generateUID() - generated new uid: "+id);
		return id;
	}
	
	private static int getServerSocketPort() {
		int p = -1;
		try {
			byte[] addr = {127, 0, 0, 1};
			InetAddress address = InetAddress.getByAddress(addr);
			// Binding port 0 on loopback lets the OS pick a free port; holding it open keeps
			// another JVM from receiving the same port at the same moment.
			ServerSocket ss = new ServerSocket(0, 1, address);
			p = ss.getLocalPort();
			LOGGER.debug("Counter.getServerSocketPort() - port: "+p);
			class SocketCloser extends Thread {
				ServerSocket	ss	= null;
				long			startTime;
				SocketCloser(ServerSocket ss) {
					this.ss = ss;
					this.startTime = System.currentTimeMillis();
					// A non-daemon thread keeps the JVM alive until the socket closes, which is at
					// least one millisecond.
					this.setDaemon(false);
					this.setName("com.raldemex.util.Counter$1SocketCloser");
				}
				public void run() {
					if (null!=this.ss) {
						// wait at least till next millisecond to close the socket
						while ( this.startTime == System.currentTimeMillis()) {
							try {
								sleep(1);
							} catch (InterruptedException e) {
							}
						}
						try {
							this.ss.close();
						} catch (Exception e) {
							LOGGER.error("Counter$1SocketCloser.run() - exception closing socket: "+e.getMessage());
						}
					}
				}
			}
			SocketCloser sc = new SocketCloser(ss);
			sc.start();
		} catch (Exception e) {
			LOGGER.error("Counter.getServerSocketPort() - exception: "+e.getMessage());
		}
		return p;
	}
}
