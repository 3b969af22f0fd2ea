/*
 * Sends a command over Bluetooth and waits for a reply of fixed length, retrying until one
 * arrives. sendAndReceive writes through the subclass's write. Under a lock on the same object
 * seen as a BluetoothConnection, it picks the LE reader when a GATT handle exists and the classic
 * reader otherwise, then polls that reader's buffer. A reply starts at the first byte equal to 81
 * and is complete after length bytes. A timeout or short reply fails only that attempt, and after
 * retryCount + 1 failed attempts RetryExceededException is thrown.
 */
package app.bluetooth;

import app.error.CommunicationTimeoutException;
import app.error.MessageException;
import app.error.RetryExceededException;
import app.meter.MeterUtil;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Subclasses must also be BluetoothConnection, since sendAndReceive casts this to it; any other
 * subclass gets ClassCastException.
 */
public abstract class Connection {
    public boolean debugEnabled;
    public boolean autoRetry;
    /**
     * Extra attempts after the first: 0 gives one attempt and 2 gives three. A negative value
     * makes sendAndReceive throw RetryExceededException without writing anything.
     */
    public int retryCount;
    public int readPosition;
    /**
     * Time limit per attempt in milliseconds, read by the receive loop through the reader's owner
     * field.
     */
    public int timeoutMillis;
    /**
     * Pause between polls of the LE reader's buffer, read through the reader's owner; the classic
     * path does not sleep.
     */
    public int sleepMillis;
    public int pollDelayMillis;
    public int writeDelay;
    public int bufferSize;
    public ArrayList rxBuffer;
    public int responseTimeout;

    /**
     * Sends the raw command; sendAndReceive calls it at the start of every attempt, before
     * checking whether the link is up.
     */
    public abstract void write(int[] command);

    /**
     * Returns the first complete reply of exactly length values. length must be positive: with 0
     * or less the size test never matches, so every attempt times out or fails as a length error.
     */
    public final int[] sendAndReceive(int length, int[] command) {
        int[] receive = null;
        for (int i = 0; i <= this.retryCount; ++i) {

            //發送
            this.write(command);
            Log.e("aaa111", "sendAndReceive" + " send=" + Arrays.toString(command));

            //接受
            BluetoothConnection bluetoothConnection = (BluetoothConnection) this;
            Log.e("aaa111", "1:receive:" + length);
            ArrayList<Integer> rxCmdList = null;
            int rxCmdLength = length;  //反回長度
            boolean connected = false;
            BluetoothConnection.ConnectedThread mConnectedThread = null;
            BluetoothConnection.LeConnectedThread mLeConnectedThread = null;
            // The state check and the reader choice happen under one lock, so the reader is picked
            // from the state that was checked; reading happens outside the lock.
            synchronized (bluetoothConnection) {
                if (!bluetoothConnection.isConnectedState()) {
                    Log.e("aaa111", "2:not isConnected");
                } else {
                    connected = true;
                    if(bluetoothConnection.gatt!=null){
                        Log.e("aaa111", "3:mLeConnectedThread");

                        mLeConnectedThread = bluetoothConnection.leConnectedThread;
                    }
                    else{
                        Log.e("aaa111", "4:mConnectedThread");

                        mConnectedThread = bluetoothConnection.connectedThread;
                    }
                }
            }


            // When not connected the attempt fails at once with no wait, although the command was
            // already written. The path follows the reader picked under the lock.
            if (!connected) {
                receive = null;
            } else if(mConnectedThread == null){
                Log.e("aaa111", "5:mBluetoothGatt not null");

                // Throws NullPointerException outside the try when no reader was stored, which
                // also happens if the classic reader was chosen but is null; that exception leaves
                // sendAndReceive with no retry.
                mLeConnectedThread.getClass();
                Log.i("AndroidBluetoothConnection", "Start Receive connected InputStream.");
                Log.e("aaa111", "7:Start Receive connected InputStream.");
                try {
                    rxCmdList = new ArrayList();
                    long start = System.currentTimeMillis();
                    boolean timedOut = false;
                    while (true) {
                        // A read that does not complete the reply jumps straight back here, so the
                        // time limit is checked only when nothing is readable or the reply is
                        // complete.
                        while (true) {
                            int maxReadLength = -1;
                            if (mLeConnectedThread.dataBuffer != null) {
                                // Reading needs this to be positive: size 5 with dataPos 3 gives 1
                                // and a byte is read, while dataPos 4 gives 0 and the loop waits.
                                maxReadLength = mLeConnectedThread.dataBuffer.size() - mLeConnectedThread.dataPos - 1;
                            }

                            if (maxReadLength > 0) {
                                int ch = mLeConnectedThread.readUnsignedByte();
                                Log.e("aaa111", "10:readByte:"+String.format("%02x", ch));
                                // Bytes before the first value 81 are dropped: with length 3 and
                                // buffered values 7, 81, 2, 9, the reply is 81, 2, 9.
                                if (rxCmdList.size() == 0 && ch != 81) {
                                    continue;
                                }

                                rxCmdList.add(ch);
                                if (rxCmdList.size() != rxCmdLength) {
                                    continue;
                                }
                            }
                            Log.e("aaa111", "11:rxCmdList size :"+String.format("%d", rxCmdList.size()));
                            Log.e("aaa111", "12:rxCmdLength :"+String.format("%d", rxCmdLength));

                            long now = System.currentTimeMillis();
                            if (rxCmdList.size() > 0 && rxCmdList.size() == rxCmdLength) {
                                timedOut = false;
                                break;
                            }

                            // The clock starts once per attempt, so the limit bounds the whole
                            // reply, not the gap between bytes.
                            if (now - start > mLeConnectedThread.owner.timeoutMillis) {
                                timedOut = true;
                                break;
                            }

                            try {
                                Thread.sleep(mLeConnectedThread.owner.sleepMillis);
                            } catch (InterruptedException interruptedException) {
                                interruptedException.printStackTrace();
                            }
                        }

                        if (timedOut) {
                            // A partial reply is reported as a length error and an empty one as a
                            // timeout; both are caught below and fail only this attempt.
                            if (rxCmdList.size() > 0 && rxCmdList.size() != rxCmdLength) {
                                int[] rxCmd = BluetoothConnection.LeConnectedThread.toIntArrayLoop(rxCmdList);
                                Log.e("aaa111", "13:rxCmd :"+Arrays.toString(rxCmd));
                                throw new MessageException("the return command length is not correct, command length: " + rxCmdList.size() + ", return rxCmd: " + MeterUtil.formatPacket(rxCmd));
                            }

                            Log.e("aaa111", "14:rxCmd :"+"CommunicationTimeoutException");
                            throw new CommunicationTimeoutException();
                        }

                        break;
                    }
                    receive = BluetoothConnection.LeConnectedThread.toIntArrayLoop(rxCmdList);
                } catch (CommunicationTimeoutException ex) {
                    Log.e("AndroidBluetoothConnection", "receive time out, and retry", ex);
                    Log.e("aaa111", "8:receive time out, and retry");

                } catch (MessageException ex2) {
                    // Only these two reply failures are caught on the LE path; any other exception
                    // leaves sendAndReceive.
                    Log.e("aaa111", "9:"+ex2.getMessage());
                }
            }else{
                Log.e("aaa111", "6:mBluetoothGatt null");

                // Cannot throw here, because this branch is reached only with a non-null classic
                // reader.
                mConnectedThread.getClass();
                Log.i("AndroidBluetoothConnection", "Start Receive connected InputStream.");
                try {
                    rxCmdList = new ArrayList();
                    long start = System.currentTimeMillis();
                    boolean timedOut = false;
                    while (true) {
                        // Same framing as the LE path but with no sleep, so the loop polls
                        // continuously until the reply completes or time runs out.
                        while (true) {
                            int maxReadLength = -1;
                            if (mConnectedThread.buffer != null) {
                                maxReadLength = mConnectedThread.buffer.size() - mConnectedThread.readPos - 1;
                            }

                            if (maxReadLength > 0) {
                                int ch = mConnectedThread.readUnsignedByte();
                                if (rxCmdList.size() == 0 && ch != 81) {
                                    continue;
                                }

                                rxCmdList.add(ch);
                                if (rxCmdList.size() != rxCmdLength) {
                                    continue;
                                }
                            }

                            long now = System.currentTimeMillis();
                            if (rxCmdList.size() > 0 && rxCmdList.size() == rxCmdLength) {
                                timedOut = false;
                                break;
                            }

                            if (now - start > mConnectedThread.owner.timeoutMillis) {
                                timedOut = true;
                                break;
                            }
                        }

                        if (timedOut) {
                            if (rxCmdList.size() > 0 && rxCmdList.size() != rxCmdLength) {
                                int[] rxCmd = BluetoothConnection.ConnectedThread.toIntArrayLoop(rxCmdList);
                                throw new MessageException("the return command length is not correct, command length: " + rxCmdList.size() + ", return rxCmd: " + MeterUtil.formatPacket(rxCmd));
                            }

                            throw new CommunicationTimeoutException();
                        }

                        break;
                    }
                    receive = BluetoothConnection.ConnectedThread.toIntArrayLoop(rxCmdList);
                } catch (CommunicationTimeoutException ex) {
                    Log.e("AndroidBluetoothConnection", "receive time out, and retry", ex);

                } catch (MessageException lengthError) {
                    Log.e("AndroidBluetoothConnection", "the return command length error, and retry", lengthError);

                } catch (Exception ignored) {
                    // Unlike the LE path, any other exception here also just fails the attempt and
                    // lets the loop retry.
                    Log.e("AndroidBluetoothConnection", "receive failed, and retry", ignored);
                }
            }

            if (receive != null) {
                Log.e("aaa111", "sendAndReceive" + " receive=" + Arrays.toString(receive));
            } else {
                Log.e("aaa111", "sendAndReceive" + " receive=null");
            }

            // A reply ends the retry loop; a null receive means the next attempt writes the
            // command again.
            if (receive != null) {
                break;
            }
        }

        if (receive == null) {
            throw new RetryExceededException();
        } else {
            return receive;
        }
    }
}
