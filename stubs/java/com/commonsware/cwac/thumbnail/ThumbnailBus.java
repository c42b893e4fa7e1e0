package com.commonsware.cwac.thumbnail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the CWAC thumbnail library: hands each finished image message to every receiver
 * registered at that moment.
 */
public class ThumbnailBus {
	public interface Receiver {
		void onReceive(ThumbnailMessage message);
	}

	private final List<Receiver> _receivers = new CopyOnWriteArrayList<Receiver>();

	public void register(Receiver receiver) {
		_receivers.add(receiver);
	}

	public void unregister(Receiver receiver) {
		_receivers.remove(receiver);
	}

	public void send(ThumbnailMessage message) {
		for (Receiver receiver : _receivers) {
			receiver.onReceive(message);
		}
	}
}
