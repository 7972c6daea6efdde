package com.welbefen.call.util;

/**
 * Details of one intercom connection: the server's host and ports, the ssrc it assigned, and
 * what a call hands on to the answer screen.
 */
public class CallParams {
    private String host;
    private int port;
    private int udpPort;
    private int ssrc;
    private String deviceSn;
    private String streamAddress;
    private String houseNo;

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUdpPort(int udpPort) {
        this.udpPort = udpPort;
    }

    public int getSsrc() {
        return ssrc;
    }

    public void setSsrc(int ssrc) {
        this.ssrc = ssrc;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    /** "host,tcpPort,udpPort" of the server the call came through. */
    public String getStreamAddress() {
        return streamAddress;
    }

    public void setStreamAddress(String streamAddress) {
        this.streamAddress = streamAddress;
    }

    public String getHouseNo() {
        return houseNo;
    }

    public void setHouseNo(String houseNo) {
        this.houseNo = houseNo;
    }
}
