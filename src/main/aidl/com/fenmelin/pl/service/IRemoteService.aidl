package com.fenmelin.pl.service;

import com.fenmelin.pl.client.IRemoteServiceCallback;

// 클라이언트가 서비스에 내리는 명령
interface IRemoteService {
	void registerCallback(IRemoteServiceCallback callback);
	void unregisterCallback(IRemoteServiceCallback callback);
	void setScoObserve(boolean bState);
	void connectTo(String address, boolean bSecure);
	void disconnect();
	void settingChange();
	void startServer();
	void stopServer();
}
