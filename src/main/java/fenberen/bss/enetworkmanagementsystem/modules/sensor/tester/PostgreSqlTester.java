/*
 * Checks a TCP service on port 5432 by connecting with the inherited default timeout, sending one
 * fixed byte sequence, then expecting a two-byte reply pattern under a mask.
 */
package fenberen.bss.enetworkmanagementsystem.modules.sensor.tester;

import com.veraxsystems.eNetworkManagementSystem.core.sensor.tester.TCPServiceTester;

import java.io.IOException;
import java.net.ProtocolException;

/**
 * Tester for PostgreSql
 */
public class PostgreSqlTester extends TCPServiceTester {

    public static final int DEFAULT_PORT = 5432;

    /**
     * Sent unchanged on every run; being static, it is shared by all instances, so it must not be
     * modified.
     */
    private static byte[] sendData = {
            0, 0, 0, 100, 0, 3, 0, 0, 117, 115, 101, 114, 0, 112, 111, 115, 116, 103,
            114, 101, 115, 0, 100, 97, 116, 97, 98, 97, 115, 101, 0, 112, 111, 115, 116,
            103, 114, 101, 115, 0, 99, 108, 105, 101, 110, 116, 95, 101, 110, 99, 111,
            100, 105, 110, 103, 0, 85, 78, 73, 67, 79, 68, 69, 0, 68, 97, 116, 101, 83,
            116, 121, 108, 101, 0, 73, 83, 79, 0, 101, 120, 116, 114, 97, 95, 102, 108,
            111, 97, 116, 95, 100, 105, 103, 105, 116, 115, 0, 50, 0, 0};

    private static byte[] expectData = {82, 0};
    /**
     * Both mask bytes are 0xff, so every bit of both expected bytes is selected.
     */
    private static byte[] expectMask = {(byte) 0xff, (byte) 0xff};

    public PostgreSqlTester() {
        super(DEFAULT_PORT, DEFAULT_TIMEOUT, false);
    }

    @Override
    protected void scenario() throws IOException, ProtocolException {
        // Sending comes first because the expected bytes are the reply to this request.
        send(sendData);
        expect(expectData, expectMask);
    }
}
