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

/**
 * Per-variant overrides of the meter commands. Each method switches on variant, and a variant
 * without its own case falls back to the superclass, except in readRecord, where the last branch
 * handles it.
 */
public class MeterCommandDevice extends MeterCommand {

    /**
     * Set once at construction and final, so an instance's command set never changes.
     */
    public final int variant;

    public MeterCommandDevice(Connection connection, int deviceType, int regionNo, int modeIndex, int function, int dataFormat, int variant) {
        super(connection, deviceType, regionNo, modeIndex, function, dataFormat);
        this.variant = variant;
    }

    @Override
    public void sendAck() {
        switch (this.variant) {
            case 4: {
                // The request is a fixed frame with its checksum appended, and the reply is
                // checked for code 0x52.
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
                // Only MessageException is caught, so for variant 12 callers must handle a null
                // result.
                NamedRecord readProjectCode = null;
                try {
                    int[] request = MeterUtil.buildCommand(MeterCommandType.ProjectCode);
                    readProjectCode = MeterUtil.parseProjectInfo(connection.sendAndReceive(request.length, request));
                } catch (MessageException messageException) {
                    // a failed read yields null
                }
                return readProjectCode;
            }
            default: {
                return super.readBasicInfo();
            }
        }
    }

    @Override
    public CounterRecord readCalibration() {
        switch (this.variant) {
            case 14: {
                // Variants 14 and 15 send the same fixed request and parse the reply the same way.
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
     * Reads one stored reading by index for the user given by offset. Most variants send a
     * buildMeasureRequest and then a buildMeasureRequestAlt with the same arguments. Where the
     * replies are checked, the first must carry 0x25 and the second 0x26, so the two sends must
     * keep this order.
     */
    @Override
    public ValueListRecord readRecord(int index, int offset) {
        switch (this.variant) {
            case 0: {
                checkFunctionSupported(offset);
                int[] request0 = MeterUtil.buildMeasureRequest(index, offset);
                int[] response0 = connection.sendAndReceive(request0.length, request0);
                int[] request1 = MeterUtil.buildMeasureRequestAlt(index, offset);
                int[] response1 = connection.sendAndReceive(request1.length, request1);
                return MeterUtil.parseMeasure(offset, response0, response1, false);
            }
            case 1: {
                checkFunctionSupported(offset);
                int[] request2 = MeterUtil.buildMeasureRequest(index, offset);
                int[] response2 = connection.sendAndReceive(request2.length, request2);
                int[] request3 = MeterUtil.buildMeasureRequestAlt(index, offset);
                int[] response3 = connection.sendAndReceive(request3.length, request3);
                return MeterUtil.parseBpResult(offset, response2, response3);
            }
            case 2: {
                checkFunctionSupported(offset);
                int[] request4 = MeterUtil.buildMeasureRequest(index, offset);
                int[] response4 = connection.sendAndReceive(request4.length, request4);
                int[] request5 = MeterUtil.buildMeasureRequestAlt(index, offset);
                int[] response5 = connection.sendAndReceive(request5.length, request5);

                List<int[]> responses = new ArrayList<>();
                responses.add(response4);
                responses.add(response5);
                // Both replies are checked before any of their bytes is read.
                MeterUtil.verifyPackets(responses, new ArrayList<>(Arrays.asList(0x25, 0x26)));

                Date date = MeterUtil.parseDate(response4);
                int b8 = response4[4];
                // ihb is the top two bits of byte 4; a value of 0..255 gives 0..3.
                int ihb = b8 >> 6;
                // userNo is bits 5 and 6 of byte 5, and avFlag is bit 7 of the same byte. For
                // example, 0xE0 gives userNo 3 (User 4) and avFlag true.
                int userNo = (response4[5] & 96) >> 5;
                boolean avFlag = response4[5] >> 7 == 1;

                // The second reply holds one value per byte: systolic, MAP, diastolic and pulse in
                // bytes 2 to 5. MAP is only logged.
                int systolic = response5[2];
                int map = response5[3];
                int diastolic = response5[4];
                int pulse = response5[5];

                Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : ".concat(ConvertUtils.userNameFor(offset)));
                Log.d("MeterCmdService", "Measure Time : " + date);
                Log.d("MeterCmdService", "IHB (0:Normal Heart Beats, 1:Tachycardia(>110) or Bradycardia(<50) , 2:Varied Heart Rate ( ±20%) , 3:Atrail Fibrillation (AF)) : " + ihb);
                Log.d("MeterCmdService", "User Number (0:User 1 , 1:User 2 , 2:User 3 , 3:User 4) : ".concat(ConvertUtils.userNameFor(offset)));
                Log.d("MeterCmdService", "Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : " + avFlag);
                Log.d("MeterCmdService", "Systolic Value : " + systolic);
                Log.d("MeterCmdService", "MAP Value : " + map);
                Log.d("MeterCmdService", "Diastolic Value : " + diastolic);
                Log.d("MeterCmdService", "Pulse Value : " + pulse);

                // Nonzero ihb is shifted up by one, so 0, 1, 2 and 3 become indices 0, 2, 3 and 4.
                // Index 1 is never chosen.
                int ihb2 = ihb > 0 ? ihb + 1 : ihb;
                int ihbType = ArrayUtils.copyPrefix(5)[ihb2];
                int userType = ArrayUtils.copyPrefix(6)[userNo + 1];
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
                checkFunctionSupported(offset);
                int[] request6 = MeterUtil.buildMeasureRequest(index, offset);
                int[] response6 = connection.sendAndReceive(request6.length, request6);
                int[] request7 = MeterUtil.buildMeasureRequestAlt(index, offset);
                int[] response7 = connection.sendAndReceive(request7.length, request7);

                List<int[]> responses2 = new ArrayList<>();
                responses2.add(response6);
                responses2.add(response7);
                MeterUtil.verifyPackets(responses2, new ArrayList<>(Arrays.asList(0x25, 0x26)));

                Date date2 = MeterUtil.parseDate(response6);
                // decodeMeasureType takes bytes 4 and 5; bit 6 of byte 5 is read on its own as
                // b10.
                int objectType = MeterUtil.decodeMeasureType(response6[4], response6[5]);
                boolean b10 = ((response6[5] >> 6) & 1) == 1;
                // Temperatures are little-endian 16-bit values in tenths. Bytes 0x6D, 0x01 give
                // 365, which is 36.5.
                double objectTemp = ((response7[3] << 8) + response7[2]) * 0.1;
                double ambientTemp = ((response7[5] << 8) + response7[4]) * 0.1;

                Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : ".concat(ConvertUtils.userNameFor(offset)));
                Log.d("MeterCmdService", "Measure Time : " + date2);
                Log.d("MeterCmdService", "ObjectType (0:Ear Temperature , 1:Forehead Ear Temperature , 4:Body) : " + ArrayUtils.decrement(objectType));
                Log.d("MeterCmdService", "The reading has been transmitted or not : " + b10);
                Log.d("MeterCmdService", "Object Temperature Value : " + objectTemp);
                Log.d("MeterCmdService", "Ambient Temperature Value : " + ambientTemp);

                // Only the raw replies go into the record; the decoded values are logged, not
                // stored.
                return new PlainRecord(responses2);
            }
            case 4: {
                checkFunctionSupported(offset);
                // The index is checked before it is split into the low and high bytes of the
                // request.
                MeterUtil.checkDataIndex(index);
                int[] request8 = MeterUtil.appendChecksum(new int[]{0x51, 0x71, 0x02, MeterUtil.lowByte(index), MeterUtil.highByte(index), 0xA3});
                // Waits for a fixed 34-element reply, not one sized like the request.
                int[] response8 = connection.sendAndReceive(34, request8);
                Log.e("aaa111", "15:getStorageDataRecord");
                Log.e("aaa111", "16:" + Arrays.toString(response8));
                List<int[]> responses3 = new ArrayList<>();
                responses3.add(response8);
                Log.e("aaa111", "17:verifyRxCmd before");
                // The reply must carry 0x71 before it is parsed.
                MeterUtil.verifyPackets(responses3, new ArrayList<>(Arrays.asList(0x71)));
                Log.e("aaa111", "17:verifyRxCmd after");
                return MeterUtil.parseBodyComposition(responses3, response8);
            }
            case 5: {
                checkFunctionSupported(offset);
                int[] request9 = MeterUtil.buildMeasureRequest(index, offset);
                int[] response9 = connection.sendAndReceive(request9.length, request9);
                int[] request10 = MeterUtil.buildMeasureRequestAlt(index, offset);
                int[] response10 = connection.sendAndReceive(request10.length, request10);

                // The first reply is checked on its own against 0x25 before the second is added to
                // the list.
                List<int[]> responses4 = ConvertUtils.listOf(response9);

                List<Integer> expected4 = new ArrayList<>(Arrays.asList(0x25));
                MeterUtil.verifyPackets(responses4, expected4);

                responses4.add(response10);
                expected4.add(0x26);

                Date date3 = MeterUtil.parseDate(response9);
                // Little-endian words kept as whole units. Bytes 0x6D, 0x01 give 365.
                int objectTemp2 = response10[3] * 256 + response10[2];
                int ambientTemp2 = response10[5] * 256 + response10[4];
                Log.d("MeterCmdService", "Object Temperature Value : " + objectTemp2);
                Log.d("MeterCmdService", "totalTime Value : " + ambientTemp2);

                // ByteBuffer writes the millisecond timestamp big-endian, so store[0] is its
                // highest byte. Java bytes are signed, so the entries range from -128 to 127.
                byte[] bytes = ByteBuffer.allocate(8).putLong(date3.getTime()).array();
                int[] store = new int[bytes.length];

                for (int i = 0; i < bytes.length; i++) {
                    store[i] = bytes[i];
                }

                // The returned record holds only this eight-entry timestamp, not the meter
                // replies.
                responses4.clear();
                responses4.add(store);

                return new PlainRecord(responses4);
            }
            case 6: {
                // Variant 6 has no record read; every call throws.
                throw new UninitializedMessageException("");
            }
            case 7: {
                checkFunctionSupported(offset);
                int[] request12 = MeterUtil.buildMeasureRequest(index, offset);
                int[] response12 = connection.sendAndReceive(request12.length, request12);
                int[] request13 = MeterUtil.buildMeasureRequestAlt(index, offset);
                int[] response13 = connection.sendAndReceive(request13.length, request13);

                List<int[]> responses5 = ConvertUtils.listOf(response12);

                List<Integer> expected5 = new ArrayList<>(Arrays.asList(0x25));
                MeterUtil.verifyPackets(responses5, expected5);

                responses5.add(response13);
                expected5.add(0x26);

                Date date5 = MeterUtil.parseDate(response12);
                int objectType2 = MeterUtil.decodeMeasureType(response12[4], response12[5]);
                boolean b11 = ((response12[5] >> 6) & 1) == 1;
                // Same layout as variant 3 but in hundredths. Bytes 0x42, 0x0E give 3650, which is
                // 36.50.
                double objectTemp3 = ((response13[3] << 8) + response13[2]) * 0.01;
                double ambientTemp3 = ((response13[5] << 8) + response13[4]) * 0.01;

                Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : ".concat(ConvertUtils.userNameFor(offset)));
                Log.d("MeterCmdService", "Measure Time : " + date5);
                Log.d("MeterCmdService", "ObjectType (0:Ear Temperature , 1:Forehead Ear Temperature , 4:Body) : " + ArrayUtils.decrement(objectType2));
                Log.d("MeterCmdService", "The reading has been transmitted or not : " + b11);
                Log.d("MeterCmdService", "Object Temperature Value : " + objectTemp3);
                Log.d("MeterCmdService", "Ambient Temperature Value : " + ambientTemp3);

                byte[] bytes2 = ByteBuffer.allocate(8).putLong(date5.getTime()).array();
                int[] store2 = new int[bytes2.length];

                for (int i2 = 0; i2 < bytes2.length; i2++) {
                    store2[i2] = bytes2[i2];
                }

                responses5.clear();
                responses5.add(store2);

                return new PlainRecord(responses5);
            }
            case 8: {
                checkFunctionSupported(offset);
                int[] request14 = MeterUtil.buildMeasureRequest(index, offset);
                int[] response14 = connection.sendAndReceive(request14.length, request14);
                int[] request15 = MeterUtil.buildMeasureRequestAlt(index, offset);
                int[] response15 = connection.sendAndReceive(request15.length, request15);
                return MeterUtil.parseBpResultShort(response14, response15);
            }
            case 9: {
                checkFunctionSupported(offset);
                int[] request16 = MeterUtil.buildMeasureRequest(index, offset);
                int[] response16 = connection.sendAndReceive(request16.length, request16);
                int[] request17 = MeterUtil.buildMeasureRequestAlt(index, offset);
                int[] response17 = connection.sendAndReceive(request17.length, request17);
                return MeterUtil.parseBpResultShort(response16, response17);
            }
            case 10: {
                checkFunctionSupported(offset);
                int[] request18 = MeterUtil.buildMeasureRequest(index, offset);
                int[] response18 = connection.sendAndReceive(request18.length, request18);
                int[] request19 = MeterUtil.buildMeasureRequestAlt(index, offset);
                int[] response19 = connection.sendAndReceive(request19.length, request19);

                List<int[]> responses6 = new ArrayList<>();
                responses6.add(response18);
                responses6.add(response19);
                MeterUtil.verifyPackets(responses6, new ArrayList<>(Arrays.asList(0x25, 0x26)));

                Date date6 = MeterUtil.parseDate(response18);
                // Same layout as variant 2 without userNo.
                int b13 = response18[4];
                int ihb3 = b13 >> 6;
                boolean avFlag2 = response18[5] >> 7 == 1;
                int systolic2 = response19[2];
                int map2 = response19[3];
                int diastolic2 = response19[4];
                int pulse2 = response19[5];

                Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : ".concat(ConvertUtils.userNameFor(offset)));
                Log.d("MeterCmdService", "Measure Time : " + date6);
                Log.d("MeterCmdService", "IHB : " + ihb3);
                Log.d("MeterCmdService", "Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : " + avFlag2);
                Log.d("MeterCmdService", "Systolic Value : " + systolic2);
                Log.d("MeterCmdService", "MAP Value : " + map2);
                Log.d("MeterCmdService", "Diastolic Value : " + diastolic2);
                Log.d("MeterCmdService", "Pulse Value : " + pulse2);

                // Same remap as variant 2: 0, 1, 2 and 3 become 0, 2, 3 and 4.
                int ihb4 = ihb3 > 0 ? ihb3 + 1 : ihb3;
                return new MeasurementRecord(
                        responses6,
                        date6,
                        systolic2,
                        diastolic2,
                        pulse2,
                        avFlag2,
                        ArrayUtils.copyPrefix(5)[ihb4]);
            }
            case 11: {
                checkFunctionSupported(offset);
                int[] request20 = MeterUtil.buildMeasureRequest(index, offset);
                int[] response20 = connection.sendAndReceive(request20.length, request20);
                int[] request21 = MeterUtil.buildMeasureRequestAlt(index, offset);
                int[] response21 = connection.sendAndReceive(request21.length, request21);
                // Bit 7 of byte 4 of the first reply picks the parser. When set,
                // parseBpResultShort is used; when clear, parseMeasureResult is called with true.
                return (response20[4] >> 7) == 1 ? MeterUtil.parseBpResultShort(response20, response21) : MeterUtil.parseMeasureResult(offset, response20, response21, true);
            }
            case 12: {
                checkFunctionSupported(offset);
                int[] request22 = MeterUtil.buildMeasureRequest(index, offset);
                int[] response22 = connection.sendAndReceive(request22.length, request22);
                int[] request23 = MeterUtil.buildMeasureRequestAlt(index, offset);
                int[] response23 = connection.sendAndReceive(request23.length, request23);
                return MeterUtil.parseMeasure(offset, response22, response23, false);
            }
            case 13: {
                checkFunctionSupported(offset);
                int[] request24 = MeterUtil.buildMeasureRequest(index, offset);
                int[] response24 = connection.sendAndReceive(request24.length, request24);
                int[] request25 = MeterUtil.buildMeasureRequestAlt(index, offset);
                int[] response25 = connection.sendAndReceive(request25.length, request25);
                // Variants 12 and 13 differ only in the last flag passed to parseMeasure.
                return MeterUtil.parseMeasure(offset, response24, response25, true);
            }
            case 14: {
                int[] request26 = MeterUtil.buildMeasureRequest(index, offset);
                int[] response26 = connection.sendAndReceive(request26.length, request26);
                int[] request27 = MeterUtil.buildMeasureRequestAlt(index, offset);
                int[] response27 = connection.sendAndReceive(request27.length, request27);
                return MeterUtil.parseOximeterResult(offset, response26, response27);
            }
            // Unlisted variants, 15 among them, parse like variant 14 but check the offset first.
            default: {
                checkFunctionSupported(offset);
                int[] request28 = MeterUtil.buildMeasureRequest(index, offset);
                int[] response28 = connection.sendAndReceive(request28.length, request28);
                int[] request29 = MeterUtil.buildMeasureRequestAlt(index, offset);
                int[] response29 = connection.sendAndReceive(request29.length, request29);
                return MeterUtil.parseOximeterResult(offset, response28, response29);
            }
        }
    }

    /**
     * Variants 11 and 13 ask by buildIndexRequest and call parseStorageInfo with false.
     */
    @Override
    public IntTripleRecord readDataBlock(int index) {
        switch (this.variant) {
            case 11: {
                int[] request = MeterUtil.buildIndexRequest(index);
                int[] response = connection.sendAndReceive(request.length, request);
                return MeterUtil.parseStorageInfo(index, response, false);
            }
            case 13: {
                int[] request2 = MeterUtil.buildIndexRequest(index);
                int[] response2 = connection.sendAndReceive(request2.length, request2);
                return MeterUtil.parseStorageInfo(index, response2, false);
            }
            default:
                return super.readDataBlock(index);
        }
    }

    /**
     * Read-modify-write: the current settings are read with 0x21 and only bit 2 of byte 2 is
     * changed. Bytes 2 to 5 are then sent back with 0x31, so every other bit and byte keeps the
     * meter's value.
     */
    @Override
    public void setHoldEnabled(boolean enabled) {
        switch (this.variant) {
            case 13: {
                int[] request = MeterUtil.appendChecksum(new int[]{0x51, 0x21, 0x00, 0x00, 0x00, 0x00, 0xA3});
                int[] response = connection.sendAndReceive(request.length, request);

                List<int[]> rxPackets = ConvertUtils.listOf(response);
                MeterUtil.verifyPackets(rxPackets, new ArrayList<>(Arrays.asList(0x21)));

                if (enabled) {
                    // Setting 4 turns 0x03 into 0x07; masking with 251 (0xFB) turns 0x07 back into
                    // 0x03.
                    response[2] = response[2] | 4;
                } else {
                    response[2] = response[2] & 251;
                }
                int[] request2 = MeterUtil.appendChecksum(new int[]{0x51, 0x31, response[2], response[3], response[4], response[5], 0xA3});
                List<int[]> txPackets = ConvertUtils.listOf(connection.sendAndReceive(request2.length, request2));
                MeterUtil.verifyPackets(txPackets, new ArrayList<>(Arrays.asList(0x31)));
                break;
            }
            default: {
                super.setHoldEnabled(enabled);
                break;
            }
        }
    }

    @Override
    public void resetMeter() {
        switch (this.variant) {
            case 14: {
                // Written without reading a reply; variants 14 and 15 send the same bytes.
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
     * Both values are little-endian words; bytes 0x34, 0x12 give 4660.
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
     * Bytes 2, 3 and 4 of the 0x20 reply are taken as single values.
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
     * Same layout as getUpperLimit, requested with 0x12.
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
     * Sends five requests, 0x15 to 0x19, with the same index. All replies are checked in that
     * order before any is decoded.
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

        Date date = MeterUtil.parseDate(resp21);
        // Words are little-endian: byte 2 low, byte 3 high, and byte 4 low, byte 5 high.
        int packet22Word = resp22[2] + (resp22[3] << 8);
        int packet22Byte4 = resp22[4];
        int packet22Byte5 = resp22[5];
        int packet23Word1 = resp23[2] + (resp23[3] << 8);
        int packet23Word2 = resp23[4] + (resp23[5] << 8);
        int packet24Word1 = resp24[2] + (resp24[3] << 8);
        int packet24Word2 = resp24[4] + (resp24[5] << 8);
        int packet25Byte2 = resp25[2];
        int packet25Byte3 = resp25[3];

        // Only the 0x15 reply is kept as a packet; the other replies survive only through the
        // fields set below.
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
