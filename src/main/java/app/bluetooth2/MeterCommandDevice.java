/*
 * Drives one meter over a Connection by overriding MeterCommand operations and switching on a
 * fixed variant number, so one class can speak several device dialects. Each request is a short
 * int array finished by MeterUtil.appendChecksum or built by a MeterUtil helper. It is sent with
 * connection.sendAndReceive, and the reply is usually checked with MeterUtil.verifyPackets against
 * the expected reply code; in the hand-built requests that code repeats the request's second
 * value. Replies are then decoded from fixed positions, mostly bytes 2 to 5, often as
 * little-endian 16-bit words. Variants without a case fall back to the superclass, except in
 * readRecord, whose default parses oximeter results; the getters at the end ignore the variant.
 */
package app.bluetooth2;

import image.ImageSize;
import app.meter.MeterUtil;
import app.bluetooth.Connection;
import app.demo.ConvertUtils;
import types.MeterCommandType;
import app.data.ArrayUtils;
import app.error.MessageException;
import app.error.UninitializedMessageException;
import app.records.CounterRecord;
import app.records.IntTriple;
import app.records.IntTripleRecord;
import app.records.MeasurementRecord;
import app.records.NamedRecord;
import app.records.PlainRecord;
import app.records.StoredRecord;
import app.records.ValueListRecord;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MeterCommandDevice extends MeterCommand {

    /**
     * Selects the branch each overridden method takes; it is final and set at construction, so one
     * instance keeps one dialect for its whole life.
     */
    public final int variant;

    /**
     * The first six arguments go to MeterCommand unchanged; only variant is kept here.
     */
    public MeterCommandDevice(Connection connection, int userMode, int sleepMillis, int intervalMillis, int timeoutMillis, int retryCount, int variant) {
        super(connection, userMode, sleepMillis, intervalMillis, timeoutMillis, retryCount);
        this.variant = variant;
    }

    @Override
    public void sendAck() {
        // Only variant 4 differs here: it sends its own request and checks the single reply
        // against code 0x52, while every other variant uses the superclass handshake.
        switch (this.variant) {
            case 4: {
                int[] request = MeterUtil.appendChecksum(new int[]{0x51, 0x52, 0x00, 0x00, 0x00, 0x00, 0xA3});
                List<int[]> responses = ConvertUtils.listOf(connection.sendAndReceive(request.length, request));
                MeterUtil.verifyPackets(responses, new ArrayList<>(Arrays.asList(0x52)));
                break;
            }
            default:
                super.sendAck();
        }
    }

    @Override
    public NamedRecord readBasicInfo() {
        switch (this.variant) {
            case 12: {
                // Stays null unless both the exchange and parseProjectInfo finish; only
                // MessageException is caught, so other exceptions still reach the caller, and
                // callers of variant 12 must handle a null result.
                NamedRecord projectInfo = null;
                try {
                    int[] request = MeterUtil.buildCommand(MeterCommandType.ProjectCode);
                    projectInfo = MeterUtil.parseProjectInfo(connection.sendAndReceive(request.length, request));
                } catch (MessageException messageException) {
                    // a failed read yields null
                }
                return projectInfo;
            }
            default: {
                return super.readBasicInfo();
            }
        }
    }

    @Override
    public CounterRecord readCalibration() {
        // Variants 14 and 15 send the same request and decode the reply with parseClockInfo; the
        // reply is passed on without a verifyPackets check.
        switch (this.variant) {
            case 14: {
                int[] request = MeterUtil.appendChecksum(new int[]{0x51, 0x29, 0x00, 0x00, 0x00, 0x03, 0xA3});
                int[] info = connection.sendAndReceive(request.length, request);
                return MeterUtil.parseClockInfo(info);
            }
            case 15: {
                int[] request = MeterUtil.appendChecksum(new int[]{0x51, 0x29, 0x00, 0x00, 0x00, 0x03, 0xA3});
                int[] info = connection.sendAndReceive(request.length, request);
                return MeterUtil.parseClockInfo(info);
            }
            default: {
                return super.readCalibration();
            }
        }
    }

    /**
     * Reads one stored reading by index for the given user. Most variants send a
     * buildMeasureRequest and then a buildMeasureRequestAlt with the same arguments. Where the
     * replies are checked, the first must carry 0x25 and the second 0x26, so the two sends must
     * keep this order.
     */
    @Override
    public ValueListRecord readRecord(int index, int user) {
        // Every case except 6 and 14 calls checkUserSupported before the first request is built,
        // so the user is checked before anything goes out.
        switch (this.variant) {
            case 0: {
                // Variants 0, 12 and 13 share this exchange and differ only in the flag passed to
                // parseMeasure, false here and for 12, true for 13; any reply check is left to
                // MeterUtil.
                checkUserSupported(user);
                int[] request0 = MeterUtil.buildMeasureRequest(index, user);
                int[] response0 = connection.sendAndReceive(request0.length, request0);
                int[] request1 = MeterUtil.buildMeasureRequestAlt(index, user);
                int[] response1 = connection.sendAndReceive(request1.length, request1);
                return MeterUtil.parseMeasure(user, response0, response1, false);
            }
            case 1: {
                // Same exchange as variant 0, but both replies go to parseBpResult.
                checkUserSupported(user);
                int[] request0 = MeterUtil.buildMeasureRequest(index, user);
                int[] response0 = connection.sendAndReceive(request0.length, request0);
                int[] request1 = MeterUtil.buildMeasureRequestAlt(index, user);
                int[] response1 = connection.sendAndReceive(request1.length, request1);
                return MeterUtil.parseBpResult(user, response0, response1);
            }
            case 2: {
                checkUserSupported(user);
                int[] request0 = MeterUtil.buildMeasureRequest(index, user);
                int[] response0 = connection.sendAndReceive(request0.length, request0);
                int[] request1 = MeterUtil.buildMeasureRequestAlt(index, user);
                int[] response1 = connection.sendAndReceive(request1.length, request1);

                // Replies are collected in send order so verifyPackets can match them against 0x25
                // then 0x26; the same list becomes the record's raw packets.
                List<int[]> responses = new ArrayList<>();
                responses.add(response0);
                responses.add(response1);
                MeterUtil.verifyPackets(responses, new ArrayList<>(Arrays.asList(0x25, 0x26)));

                Date date = MeterUtil.parseDate(response0);
                // IHB is the top two bits of byte 4, giving 0 to 3 for a value within 0 to 255;
                // for example 0x80 gives 2.
                int ihb = response0[4] >> 6;
                // userNo is bits 5 and 6 of byte 5, and avFlag is bit 7 of the same byte. For
                // example, 0xE0 gives userNo 3 (User 4) and avFlag true.
                int userNo = (response0[5] & 96) >> 5;
                boolean avFlag = response0[5] >> 7 == 1;

                // Bytes 2 to 5 of the second reply are single-byte values in the order systolic,
                // MAP, diastolic, pulse; MAP is only logged and does not reach the record.
                int systolic = response1[2];
                int map = response1[3];
                int diastolic = response1[4];
                int pulse = response1[5];

                Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : ".concat(ConvertUtils.userNameFor(user)));
                Log.d("MeterCmdService", "Measure Time : " + date);
                Log.d("MeterCmdService", "IHB (0:Normal Heart Beats, 1:Tachycardia(>110) or Bradycardia(<50) , 2:Varied Heart Rate ( ±20%) , 3:Atrail Fibrillation (AF)) : " + ihb);
                Log.d("MeterCmdService", "User Number (0:User 1 , 1:User 2 , 2:User 3 , 3:User 4) : ".concat(ConvertUtils.userNameFor(user)));
                Log.d("MeterCmdService", "Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : " + avFlag);
                Log.d("MeterCmdService", "Systolic Value : " + systolic);
                Log.d("MeterCmdService", "MAP Value : " + map);
                Log.d("MeterCmdService", "Diastolic Value : " + diastolic);
                Log.d("MeterCmdService", "Pulse Value : " + pulse);

                // The IHB code skips index 1 of the looked-up array: 0 stays 0, while 1, 2 and 3
                // become 2, 3 and 4.
                int ihbIndex = ihb > 0 ? ihb + 1 : ihb;
                int ihbType = ArrayUtils.copyPrefix(5)[ihbIndex];
                // userNo 0 to 3 selects entries 1 to 4 of the copyPrefix(6) array.
                int userType = ArrayUtils.copyPrefix(6)[userNo + 1];
                // Passes 0 as an extra last argument, where variant 10 uses the shorter
                // constructor without it.
                return new MeasurementRecord(
                        responses,
                        date,
                        systolic,
                        diastolic,
                        pulse,
                        avFlag,
                        ihbType,
                        0);
            }
            case 3: {
                checkUserSupported(user);
                int[] request0 = MeterUtil.buildMeasureRequest(index, user);
                int[] response0 = connection.sendAndReceive(request0.length, request0);
                int[] request1 = MeterUtil.buildMeasureRequestAlt(index, user);
                int[] response1 = connection.sendAndReceive(request1.length, request1);

                List<int[]> responses = new ArrayList<>();
                responses.add(response0);
                responses.add(response1);
                MeterUtil.verifyPackets(responses, new ArrayList<>(Arrays.asList(0x25, 0x26)));

                Date date = MeterUtil.parseDate(response0);
                // decodeMeasureType takes bytes 4 and 5; bit 6 of byte 5 is read on its own as
                // transmitted.
                int objectType = MeterUtil.decodeMeasureType(response0[4], response0[5]);
                boolean transmitted = ((response0[5] >> 6) & 1) == 1;
                // Temperatures are little-endian 16-bit values in tenths, bytes 2 and 3 for the
                // object and 4 and 5 for ambient; bytes 0x6F, 0x01 give 256 + 111 = 367, so 36.7.
                double objectTemp = ((response1[3] << 8) + response1[2]) * 0.1;
                double ambientTemp = ((response1[5] << 8) + response1[4]) * 0.1;

                Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : ".concat(ConvertUtils.userNameFor(user)));
                Log.d("MeterCmdService", "Measure Time : " + date);
                Log.d("MeterCmdService", "ObjectType (0:Ear Temperature , 1:Forehead Ear Temperature , 4:Body) : " + ArrayUtils.decrement(objectType));
                Log.d("MeterCmdService", "The reading has been transmitted or not : " + transmitted);
                Log.d("MeterCmdService", "Object Temperature Value : " + objectTemp);
                Log.d("MeterCmdService", "Ambient Temperature Value : " + ambientTemp);

                // The decoded values are only logged; the record carries just the two raw replies.
                return new PlainRecord(responses);
            }
            case 4: {
                checkUserSupported(user);
                // The index goes through checkDataIndex before lowByte and highByte split it; this
                // request has six values before the checksum, unlike the seven-value frames
                // elsewhere.
                MeterUtil.checkDataIndex(index);
                int[] request = MeterUtil.appendChecksum(new int[]{0x51, 0x71, 0x02, MeterUtil.lowByte(index), MeterUtil.highByte(index), 0xA3});
                // Passes 34 as the first argument, where the other calls pass the request length.
                int[] response = connection.sendAndReceive(34, request);
                Log.e("aaa111", "15:getStorageDataRecord");
                Log.e("aaa111", "16:" + Arrays.toString(response));
                List<int[]> responses = new ArrayList<>();
                responses.add(response);
                Log.e("aaa111", "17:verifyRxCmd before");
                MeterUtil.verifyPackets(responses, new ArrayList<>(Arrays.asList(0x71)));
                Log.e("aaa111", "17:verifyRxCmd after");
                // parseBodyComposition gets both the one-element list and the raw reply.
                return MeterUtil.parseBodyComposition(responses, response);
            }
            case 5: {
                checkUserSupported(user);
                int[] request0 = MeterUtil.buildMeasureRequest(index, user);
                int[] response0 = connection.sendAndReceive(request0.length, request0);
                int[] request1 = MeterUtil.buildMeasureRequestAlt(index, user);
                int[] response1 = connection.sendAndReceive(request1.length, request1);

                // verifyPackets sees only response0 with code 0x25; response1 and 0x26 are
                // appended after that call.
                List<int[]> responses = ConvertUtils.listOf(response0);

                List<Integer> expected = new ArrayList<>(Arrays.asList(0x25));
                MeterUtil.verifyPackets(responses, expected);

                responses.add(response1);
                expected.add(0x26);

                Date date = MeterUtil.parseDate(response0);
                // Both words are little-endian and unscaled, so bytes 0x0E, 0x01 give 1 * 256 + 14
                // = 270; they are only logged.
                int objectTemp = response1[3] * 256 + response1[2];
                int ambientTemp = response1[5] * 256 + response1[4];
                Log.d("MeterCmdService", "Object Temperature Value : " + objectTemp);
                Log.d("MeterCmdService", "totalTime Value : " + ambientTemp);

                // The returned record keeps neither reply: it holds the reading's time in
                // milliseconds as eight bytes in ByteBuffer's default big-endian order.
                byte[] bytes = ByteBuffer.allocate(8).putLong(date.getTime()).array();
                int[] store = new int[bytes.length];

                for (int i = 0; i < bytes.length; i++) {
                    // Each byte is widened with sign extension, so the entries range from -128 to
                    // 127 rather than 0 to 255.
                    store[i] = bytes[i];
                }

                // Clearing drops both replies, so the list holds only the time array.
                responses.clear();
                responses.add(store);

                return new PlainRecord(responses);
            }
            case 6: {
                // Variant 6 has no record read; it throws without contacting the meter.
                throw new UninitializedMessageException("");
            }
            case 7: {
                checkUserSupported(user);
                int[] request0 = MeterUtil.buildMeasureRequest(index, user);
                int[] response0 = connection.sendAndReceive(request0.length, request0);
                int[] request1 = MeterUtil.buildMeasureRequestAlt(index, user);
                int[] response1 = connection.sendAndReceive(request1.length, request1);

                // Same exchange, single check and return shape as variant 5, while the decoding
                // follows variant 3 at a finer scale.
                List<int[]> responses = ConvertUtils.listOf(response0);

                List<Integer> expected = new ArrayList<>(Arrays.asList(0x25));
                MeterUtil.verifyPackets(responses, expected);

                responses.add(response1);
                expected.add(0x26);

                Date date = MeterUtil.parseDate(response0);
                int objectType = MeterUtil.decodeMeasureType(response0[4], response0[5]);
                boolean transmitted = ((response0[5] >> 6) & 1) == 1;
                // Hundredths here, so the word 3670 from bytes 0x56, 0x0E becomes 36.70.
                double objectTemp = ((response1[3] << 8) + response1[2]) * 0.01;
                double ambientTemp = ((response1[5] << 8) + response1[4]) * 0.01;

                Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : ".concat(ConvertUtils.userNameFor(user)));
                Log.d("MeterCmdService", "Measure Time : " + date);
                Log.d("MeterCmdService", "ObjectType (0:Ear Temperature , 1:Forehead Ear Temperature , 4:Body) : " + ArrayUtils.decrement(objectType));
                Log.d("MeterCmdService", "The reading has been transmitted or not : " + transmitted);
                Log.d("MeterCmdService", "Object Temperature Value : " + objectTemp);
                Log.d("MeterCmdService", "Ambient Temperature Value : " + ambientTemp);

                byte[] bytes = ByteBuffer.allocate(8).putLong(date.getTime()).array();
                int[] store = new int[bytes.length];

                for (int i = 0; i < bytes.length; i++) {
                    store[i] = bytes[i];
                }

                responses.clear();
                responses.add(store);

                return new PlainRecord(responses);
            }
            case 8: {
                checkUserSupported(user);
                // Variants 8 and 9 hand both replies to parseBpResultShort, which takes no user
                // argument.
                int[] request0 = MeterUtil.buildMeasureRequest(index, user);
                int[] response0 = connection.sendAndReceive(request0.length, request0);
                int[] request1 = MeterUtil.buildMeasureRequestAlt(index, user);
                int[] response1 = connection.sendAndReceive(request1.length, request1);
                return MeterUtil.parseBpResultShort(response0, response1);
            }
            case 9: {
                checkUserSupported(user);
                int[] request0 = MeterUtil.buildMeasureRequest(index, user);
                int[] response0 = connection.sendAndReceive(request0.length, request0);
                int[] request1 = MeterUtil.buildMeasureRequestAlt(index, user);
                int[] response1 = connection.sendAndReceive(request1.length, request1);
                return MeterUtil.parseBpResultShort(response0, response1);
            }
            case 10: {
                checkUserSupported(user);
                int[] request0 = MeterUtil.buildMeasureRequest(index, user);
                int[] response0 = connection.sendAndReceive(request0.length, request0);
                int[] request1 = MeterUtil.buildMeasureRequestAlt(index, user);
                int[] response1 = connection.sendAndReceive(request1.length, request1);

                // Same checks and decoding as variant 2, except that no user number is read and
                // the record is built without the trailing 0 argument.
                List<int[]> responses = new ArrayList<>();
                responses.add(response0);
                responses.add(response1);
                MeterUtil.verifyPackets(responses, new ArrayList<>(Arrays.asList(0x25, 0x26)));

                Date date = MeterUtil.parseDate(response0);
                int ihb = response0[4] >> 6;
                boolean avFlag = response0[5] >> 7 == 1;
                int systolic = response1[2];
                int map = response1[3];
                int diastolic = response1[4];
                int pulse = response1[5];

                Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : ".concat(ConvertUtils.userNameFor(user)));
                Log.d("MeterCmdService", "Measure Time : " + date);
                Log.d("MeterCmdService", "IHB : " + ihb);
                Log.d("MeterCmdService", "Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : " + avFlag);
                Log.d("MeterCmdService", "Systolic Value : " + systolic);
                Log.d("MeterCmdService", "MAP Value : " + map);
                Log.d("MeterCmdService", "Diastolic Value : " + diastolic);
                Log.d("MeterCmdService", "Pulse Value : " + pulse);

                // Same IHB mapping as variant 2: 1, 2 and 3 become 2, 3 and 4.
                int ihbIndex = ihb > 0 ? ihb + 1 : ihb;
                return new MeasurementRecord(
                        responses,
                        date,
                        systolic,
                        diastolic,
                        pulse,
                        avFlag,
                        ArrayUtils.copyPrefix(5)[ihbIndex]);
            }
            case 11: {
                checkUserSupported(user);
                int[] request0 = MeterUtil.buildMeasureRequest(index, user);
                int[] response0 = connection.sendAndReceive(request0.length, request0);
                int[] request1 = MeterUtil.buildMeasureRequestAlt(index, user);
                int[] response1 = connection.sendAndReceive(request1.length, request1);
                // The top bit of byte 4 of the first reply picks the parser: 0x85 >> 7 is 1 and
                // goes to parseBpResultShort, while 0x45 >> 7 is 0 and goes to parseMeasureResult
                // with true.
                return (response0[4] >> 7) == 1 ? MeterUtil.parseBpResultShort(response0, response1) : MeterUtil.parseMeasureResult(user, response0, response1, true);
            }
            case 12: {
                checkUserSupported(user);
                int[] request0 = MeterUtil.buildMeasureRequest(index, user);
                int[] response0 = connection.sendAndReceive(request0.length, request0);
                int[] request1 = MeterUtil.buildMeasureRequestAlt(index, user);
                int[] response1 = connection.sendAndReceive(request1.length, request1);
                return MeterUtil.parseMeasure(user, response0, response1, false);
            }
            case 13: {
                checkUserSupported(user);
                int[] request0 = MeterUtil.buildMeasureRequest(index, user);
                int[] response0 = connection.sendAndReceive(request0.length, request0);
                int[] request1 = MeterUtil.buildMeasureRequestAlt(index, user);
                int[] response1 = connection.sendAndReceive(request1.length, request1);
                return MeterUtil.parseMeasure(user, response0, response1, true);
            }
            case 14: {
                // Variant 14 skips checkUserSupported, so the user value reaches the request
                // builders unchecked.
                int[] request0 = MeterUtil.buildMeasureRequest(index, user);
                int[] response0 = connection.sendAndReceive(request0.length, request0);
                int[] request1 = MeterUtil.buildMeasureRequestAlt(index, user);
                int[] response1 = connection.sendAndReceive(request1.length, request1);
                return MeterUtil.parseOximeterResult(user, response0, response1);
            }
            // Unlisted variants, 15 among them, parse like variant 14 but check the user first.
            default: {
                checkUserSupported(user);
                int[] request0 = MeterUtil.buildMeasureRequest(index, user);
                int[] response0 = connection.sendAndReceive(request0.length, request0);
                int[] request1 = MeterUtil.buildMeasureRequestAlt(index, user);
                int[] response1 = connection.sendAndReceive(request1.length, request1);
                return MeterUtil.parseOximeterResult(user, response0, response1);
            }
        }
    }

    @Override
    public IntTripleRecord readDataBlock(int user) {
        // Variants 11 and 13 build an index request for the user and decode the reply with
        // parseStorageInfo, flag false; every other variant uses the superclass read.
        switch (this.variant) {
            case 11: {
                int[] request = MeterUtil.buildIndexRequest(user);
                int[] response = connection.sendAndReceive(request.length, request);
                return MeterUtil.parseStorageInfo(user, response, false);
            }
            case 13: {
                int[] request = MeterUtil.buildIndexRequest(user);
                int[] response = connection.sendAndReceive(request.length, request);
                return MeterUtil.parseStorageInfo(user, response, false);
            }
            default:
                return super.readDataBlock(user);
        }
    }

    @Override
    public void setKpaUnit(boolean kpa) {
        switch (this.variant) {
            case 13: {
                // Read-modify-write: the current settings are fetched with code 0x21 first,
                // because the write request copies bytes 2 to 5 from that reply.
                int[] request = MeterUtil.appendChecksum(new int[]{0x51, 0x21, 0x00, 0x00, 0x00, 0x00, 0xA3});
                int[] response = connection.sendAndReceive(request.length, request);

                List<int[]> rxPackets = ConvertUtils.listOf(response);
                MeterUtil.verifyPackets(rxPackets, new ArrayList<>(Arrays.asList(0x21)));

                // Bit 2 (value 4) of byte 2 is the one changed, in place in the reply array; OR
                // sets it and AND with 251 (0xFB) clears only it, so 0x03 becomes 0x07 for kPa and
                // 0x07 becomes 0x03 otherwise.
                if (kpa) {
                    response[2] = response[2] | 4;
                } else {
                    response[2] = response[2] & 251;
                }
                // The write uses code 0x31 and resends bytes 3 to 5 unchanged, so the other
                // settings are kept; its reply must carry 0x31.
                int[] writeRequest = MeterUtil.appendChecksum(new int[]{0x51, 0x31, response[2], response[3], response[4], response[5], 0xA3});
                List<int[]> txPackets = ConvertUtils.listOf(connection.sendAndReceive(writeRequest.length, writeRequest));
                MeterUtil.verifyPackets(txPackets, new ArrayList<>(Arrays.asList(0x31)));
                break;
            }
            default: {
                super.setKpaUnit(kpa);
                break;
            }
        }
    }

    @Override
    public void resetMeter() {
        switch (this.variant) {
            case 14: {
                // Variants 14 and 15 only write the request; no reply is awaited or checked.
                connection.write(MeterUtil.appendChecksum(new int[]{0x51, 0x50, 0x00, 0x00, 0x04, 0x00, 0xA3}));
                break;
            }
            case 15: {
                connection.write(MeterUtil.appendChecksum(new int[]{0x51, 0x50, 0x00, 0x00, 0x04, 0x00, 0xA3}));
                break;
            }
            default: {
                super.resetMeter();
                break;
            }
        }
    }

    /**
     * Sends code 0x13, checks the reply and reads two little-endian words, bytes 2 and 3 as width
     * and 4 and 5 as height; 0x40, 0x01 gives 64 + 256 = 320.
     */
    public ImageSize getUpperLimit() {
        int[] request = MeterUtil.appendChecksum(new int[]{0x51, 0x13, 0x00, 0x00, 0x00, 0x00, 0xA3});
        int[] response = connection.sendAndReceive(request.length, request);
        List<int[]> packets = ConvertUtils.listOf(response);
        MeterUtil.verifyPackets(packets, new ArrayList<>(Arrays.asList(0x13)));
        int w = response[2] + (response[3] << 8);
        int h = response[4] + (response[5] << 8);
        return new ImageSize(w, h, 1);
    }

    /**
     * Sends code 0x20 and copies bytes 2, 3 and 4 of the checked reply into first, second and
     * third.
     */
    public IntTriple getDeviceInfo() {
        int[] request = MeterUtil.appendChecksum(new int[]{0x51, 0x20, 0x00, 0x00, 0x00, 0x00, 0xA3});
        int[] response = connection.sendAndReceive(request.length, request);
        List<int[]> packets = ConvertUtils.listOf(response);
        MeterUtil.verifyPackets(packets, new ArrayList<>(Arrays.asList(0x20)));
        int protocolMajor = response[2];
        int protocolMinor = response[3];
        int deviceType = response[4];
        IntTriple t = new IntTriple();
        t.first = protocolMajor;
        t.second = protocolMinor;
        t.third = deviceType;
        return t;
    }

    /**
     * Same layout as getUpperLimit, but with code 0x12.
     */
    public ImageSize getLowerLimit() {
        int[] request = MeterUtil.appendChecksum(new int[]{0x51, 0x12, 0x00, 0x00, 0x00, 0x00, 0xA3});
        int[] response = connection.sendAndReceive(request.length, request);
        List<int[]> packets = ConvertUtils.listOf(response);
        MeterUtil.verifyPackets(packets, new ArrayList<>(Arrays.asList(0x12)));
        int w = response[2] + (response[3] << 8);
        int h = response[4] + (response[5] << 8);
        return new ImageSize(w, h, 1);
    }

    /**
     * Fetches one stored entry as five packets, codes 0x15 to 0x19 for the same index, sent one
     * after another; verifyPackets then expects the replies in that order, so the sends and list
     * additions must keep it.
     */
    public StoredRecord getStoredRecord(int index) {
        int[] req21 = MeterUtil.buildDataPacket((byte) 0x15, index);
        int[] resp21 = connection.sendAndReceive(req21.length, req21);
        int[] req22 = MeterUtil.buildDataPacket((byte) 0x16, index);
        int[] resp22 = connection.sendAndReceive(req22.length, req22);
        int[] req23 = MeterUtil.buildDataPacket((byte) 0x17, index);
        int[] resp23 = connection.sendAndReceive(req23.length, req23);
        int[] req24 = MeterUtil.buildDataPacket((byte) 0x18, index);
        int[] resp24 = connection.sendAndReceive(req24.length, req24);
        int[] req25 = MeterUtil.buildDataPacket((byte) 0x19, index);
        int[] resp25 = connection.sendAndReceive(req25.length, req25);

        List<int[]> list = new ArrayList<>();
        list.add(resp21);
        list.add(resp22);
        list.add(resp23);
        list.add(resp24);
        list.add(resp25);
        MeterUtil.verifyPackets(list, new ArrayList<>(Arrays.asList(0x15, 0x16, 0x17, 0x18, 0x19)));

        // Only the first reply supplies the date and becomes the record's packet list; the other
        // four only fill fields.
        Date date = MeterUtil.parseDate(resp21);
        // Words are little-endian pairs, so bytes 0x10, 0x27 give 16 + 39 * 256 = 10000.
        int packet22Word = resp22[2] + (resp22[3] << 8);
        int packet22Byte4 = resp22[4];
        int packet22Byte5 = resp22[5];
        int packet23Word1 = resp23[2] + (resp23[3] << 8);
        int packet23Word2 = resp23[4] + (resp23[5] << 8);
        int packet24Word1 = resp24[2] + (resp24[3] << 8);
        int packet24Word2 = resp24[4] + (resp24[5] << 8);
        int packet25Byte2 = resp25[2];
        int packet25Byte3 = resp25[3];

        StoredRecord result = new StoredRecord(ConvertUtils.listOf(resp21));
        result.packet22Word = packet22Word;
        result.packet22Byte4 = packet22Byte4;
        result.packet22Byte5 = packet22Byte5;
        result.packet23Word1 = packet23Word1;
        result.packet23Word2 = packet23Word2;
        result.packet24Word1 = packet24Word1;
        result.packet24Word2 = packet24Word2;
        result.packet25Byte2 = packet25Byte2;
        result.packet25Byte3 = packet25Byte3;
        return result;
    }
}
