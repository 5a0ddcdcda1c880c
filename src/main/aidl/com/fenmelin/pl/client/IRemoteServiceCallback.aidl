package com.fenmelin.pl.client;

// 서비스가 클라이언트에 알리는 콜백
interface IRemoteServiceCallback {
	void connectedSomeone(String someone);
	void disconnected();
	void unableToConnect();
}
