package com.lge.octopus.tentacles.nsd.client;

import android.os.Bundle;

/**
 * NSD Client interface
 */
public interface NsdClient {

    /**
     * NSD Client를 초기화 한다.
     */
    void initialize();

    /*
     * NSD Client를 종료한다.
     */
    void finish();

    /**
     * NSD Service를 검색한다.
     * @param serviceName
     * @param callback  NSD 결과
     */
    void startDiscovery(String serviceName, NsdDiscoveryCallback callback);

    /**
     * NSD Service 검색을 멈춘다.
     */
    public void stopDiscovery();

    /**
     * NSD Service를 연결한다.
     * @param serviceName  NSD Service Name
     */
    void connect(String serviceName);
    /**
     * NSD Service 연결을 해제한다.
     */
    void disconnect();

    /**
     * NSD Service 연결 상태를 응답한다.
     */
    void isConnected();


    /**
     * Receives each result code from DISCOVERY with a Bundle that is null for every code except
     * RESOLVED.
     */
    interface NsdDiscoveryCallback{
        void onResult(int request, Bundle result);
    }

    /*
     * NSD Callback Result Code
     */
    public static class DISCOVERY{
        /* NSD Resolve Success */
        public static final int RESOLVED = 0;

        /* NSD Discovery Start */
        public static final int STARTED = 1;

        /* NSD Discovery Stop */
        public static final int STOPED = 2;

        /* NSD Service Found */
        public static final int FOUND = 3;

        /* NSD Service Lost */
        public static final int LOST = 4;

        /* NSD Failed */
        public static final int FAILED = 5;

        /* NSD Disconnected */
        public static final int DISCONNECTED = 6;

        /**
         * Indexed by the result code, so the order must match the constants: toString[FOUND] is
         * "FOUND" because FOUND is 3.
         */
        public static final String toString[] = {
                "RESOLVED",
                "STARTED",
                "STOPED",
                "FOUND",
                "LOST",
                "FAILED",
                "DISCONNECTED"
        };

        /**
         * Holds constants only and is never instantiated.
         */
        private DISCOVERY() {}
    }
}
