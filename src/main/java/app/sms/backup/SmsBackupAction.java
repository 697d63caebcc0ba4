package app.sms.backup;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.Telephony;
import android.text.TextUtils;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;

import app.migration.MigrationConfig;
import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.migration.task.TransferTask;
import app.util.CountDownWaiter;
import app.util.Logger;
import app.util.PermissionUtil;
import app.util.SystemUtils;

import androidx.core.content.ContextCompat;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Backs up all SMS into a single vmsg file under backupDir/Sms. It also restores messages from a
 * given vmsg file.
 */
public class SmsBackupAction extends ActionBase {
    private static final String TAG = "VMsgAction";
    private SmsReader smsReader = null;
    private SmsWriter smsWriter = null;
    private String backupPath;
    private CountDownWaiter recoverLock;
    /**
     * False for the backup pass; set once the vmsg file is written, so the next pass sends it.
     */
    private boolean transferMode;
    private int actionMode;

    public SmsBackupAction(Context context, WeakReference<Handler> weakHandler) {
        super(context, weakHandler);
        // backupDir gets "Sms" appended before backupPath is built, so the file always sits at
        // <backupDir>/Sms/sms.vmsg.
        cachePath += File.separator + "Sms";
        backupPath = cachePath + File.separator + "sms.vmsg";
        transferMode = false;
        actionMode = 1;
        selectable = false;
        iconRes = R.drawable.action_mms;
        actionType = 258;
        name = context.getString(R.string.action_name_sms);
        labelRes = R.string.action_name_sms;
        // Stays -1 until backupSms counts the messages.
        pendingCount = -1;
        parentType = 519;
    }

    /**
     * Returns false when there are no messages, when any exception escapes, or when cancelled, and
     * true otherwise. pendingCount and selectedCount hold the message count before any writing
     * starts (the row cannot be unticked, so every message is selected).
     */
    private boolean backupSms() {
        Logger.info(TAG, ">>>>> sms backup path:" + backupPath);
        int totalSmsCount = 0;
        Writer writer = null;
        try {
            if (smsReader == null) {
                smsReader = new SmsReader(context);
            }
            totalSmsCount = smsReader.getCount();
            pendingCount = totalSmsCount;
            selectedCount = totalSmsCount;
            // With zero messages it returns before the directory or file is created.
            if (totalSmsCount == 0) {
                Logger.warn(TAG, "total is 0!!!");
                return false;
            }
            Logger.info(TAG, ">>>>>>backup sms tatal is " + totalSmsCount);
            ensureDir(cachePath);
            ensureFile(backupPath);
            FileOutputStream fos = null;
            try{
                fos = new FileOutputStream(backupPath);
            } catch (FileNotFoundException e) {
                Logger.error(TAG,"FileNotFoundException thrown",e);
            }
            writer = new BufferedWriter(new OutputStreamWriter(fos));
            // If writing one message fails, the error is logged and the loop moves on to the next
            // message. Cancellation is checked after each message.
            while(smsReader.moveToNext()) {
                try {
                    writer.write(smsReader.buildVmsg());
                } catch (Exception e) {
                    Logger.error(TAG,"throw :",e);
                }
                if (stopFlag.get()) {
                    break;
                }
            }
            Logger.info(TAG, "Successfully finished backup sms: " + backupPath);
        } catch (IOException e) {
            Logger.error(TAG,"throw :",e);
            return false;
        } catch (Exception e) {
            Logger.error(TAG,"throw :",e);
            return false;
        } finally {
            if (null != smsReader) {
                smsReader.close();
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Logger.error(TAG, "IOException is thrown during close(). Ignored. ", e);
                }
            }
            // A cancelled backup always reports failure.
            if (stopFlag.get()) {
                return false;
            }
        }
        return !stopFlag.get();
    }

    /**
     * Encodes src with the source charset and reads those bytes back with the destination charset.
     * For example, "Ã©" read as ISO-8859-1 gives the bytes C3 A9, which decode to "é" in UTF-8. It
     * returns src unchanged when the names match ignoring case, and null when the destination
     * charset is unsupported.
     */
    public static final String convertCharset(
            String src, String srcCharsetName, String destCharsetName) {
        if (srcCharsetName.equalsIgnoreCase(destCharsetName)) {
            return src;
        }
        Charset srcCharset = Charset.forName(srcCharsetName);
        ByteBuffer bb = srcCharset.encode(src);
        byte[] bs = new byte[bb.remaining()];
        bb.get(bs);
        try {
            return new String(bs, destCharsetName);
        } catch (UnsupportedEncodingException e) {
            Logger.debug(TAG, "Failed to encode: charset=" + destCharsetName);
            return null;
        }
    }

    public static final String latin1ToUtf8(String src) {
        return convertCharset(src, "ISO-8859-1", "UTF-8");
    }

    /**
     * Splits the text into lines, strips the trailing "=" of each line, and joins them with no
     * separator, so no line breaks are left in the result. The joined text is turned into bytes
     * with rawCharsetName, decoded, and read with expectedCharsetName. For example, "caf=C3=A9"
     * with ISO-8859-1 and UTF-8 gives "café".
     */
    public static String decodeQuotedPrintable(
            String encodedString, boolean isAppleMTKDeviceWorkaroundNeeded,
            String rawCharsetName, String expectedCharsetName) {
        // Drop "=" when it is followed by a space or a tab.
        String[] lines;
        {
            StringBuilder sb = new StringBuilder();
            int len = encodedString.length();
            for (int i = 0; i < len; i++) {
                char ch = encodedString.charAt(i);
                // A "=" in the last position is copied unchanged, because there is no next
                // character to inspect.
                if (ch == '=' && i < len - 1) {
                    char nextCh = encodedString.charAt(i + 1);
                    // Keep only the space or tab that follows "=".
                    if (nextCh == ' ' || nextCh == '\t') {
                        sb.append(nextCh);
                        i++;
                        continue;
                    }
                }
                sb.append(ch);
            }
            final String quotedPrintable = sb.toString();
            // With the workaround, only CRLF ends a line, and String.split drops trailing empty
            // lines. Otherwise CR, LF and CRLF each end a line.
            if (isAppleMTKDeviceWorkaroundNeeded) {
                lines = quotedPrintable.split("\r\n");
            } else {
                sb = new StringBuilder();
                len = quotedPrintable.length();
                List<String> strList = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    char ch = quotedPrintable.charAt(i);
                    if (ch == '\n') {
                        Logger.debug("vmsg_util \\n" + sb.toString());
                        strList.add(sb.toString());
                        sb = new StringBuilder();
                    } else if (ch == '\r') {
                        Logger.debug("vmsg_util \\r" + sb.toString());
                        strList.add(sb.toString());
                        sb = new StringBuilder();
                        // Skip\r followed by \n
                        if (i < len - 1 && quotedPrintable.charAt(i + 1) == '\n') {
                            i++;
                        }
                    } else {
                        sb.append(ch);
                    }
                }
                String lastLine = sb.toString();
                // A trailing empty segment is not added, which matches how split behaves.
                if (lastLine.length() > 0) {
                    strList.add(lastLine);
                }
                lines = strList.toArray(new String[0]);
            }
        }
        final StringBuilder builder = new StringBuilder();
        for (String line: lines) {
            // Remove the trailing "=" soft line break marker.
            if (line.endsWith("=")) {
                line = line.substring(0, line.length() - 1);
            }
            builder.append(line);
        }

        final String rawString = builder.toString();
        byte[] rawBytes;
        if (TextUtils.isEmpty(rawString)) {
            Logger.warn(TAG, "Given raw string is empty.");
        }

        try {
            // An unsupported charset name falls back to the platform default encoding.
            rawBytes = rawString.getBytes(rawCharsetName);
        } catch (UnsupportedEncodingException e) {
            Logger.warn(TAG, "Failed to decode: " + rawCharsetName);
            rawBytes = rawString.getBytes();
        }
        try {
            // If the decoder throws, the bytes are used undecoded.
            rawBytes = QuotedPrintableDecoder.decode(rawBytes);
        } catch(Exception e) {
            Logger.debug(TAG, "Decoder error.");
        }
        String result;
        try {
            result = new String(rawBytes, expectedCharsetName);
        } catch (UnsupportedEncodingException e) {
            Logger.debug(TAG, "Failed to encode: charset=" + expectedCharsetName);
            result = new String(rawBytes);
        }
        return result;
    }
    public static String decodeQuotedPrintableLatin1(String str) {
     return decodeQuotedPrintable(str,false, "ISO-8859-1", "UTF-8");
    }


    private static class QuotedPrintableDecoder {
        private static byte ESCAPE_CHAR = '=';

        /**
         * Decodes a byte array from quoted-printable format. ("=" based encoding)
         *
         * @param bytes
         *            array of bytes to be decoded
         * @return the decoded bytes
         */
        public static final byte[] decode(final byte[] bytes) {
            if (bytes == null) {
                return null;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            for (int i = 0; i < bytes.length; i++) {
                byte b = bytes[i];
                if (b == ESCAPE_CHAR) {
                    try {
                        int u = Character.digit((char) bytes[++i], 16);
                        int l = Character.digit((char) bytes[++i], 16);
                        if (u == -1 || l == -1) {
                            Logger.warn("Invalid quoted-printable encoding");
                            break;
                        }
                        // For example, "=C3" gives (12 << 4) + 3 = 195, which is the byte 0xC3.
                        buffer.write((char) ((u << 4) + l));
                    } catch (ArrayIndexOutOfBoundsException e) {
                        Logger.warn("Invalid quoted-printable encoding");
                        break;
                    }
                } else {
                    buffer.write(b);
                }
            }
            return buffer.toByteArray();
        }
    }

    /**
     * Progress counters are reset before the loop, and release() always runs in the finally block.
     * On cancel, finishRestore still runs for the messages already restored. An IOException skips
     * finishRestore and is rethrown.
     */
    private void restoreSms(Context context,String backPath) throws IOException {
        int total = 0;
        boolean allSucceeded = true;
        try {
            if (smsWriter == null) {
                smsWriter = new SmsWriter(context,backPath);
            }
            total = smsWriter.getCount();
            if (SystemUtils.isTestMode()) {
                smsWriter.prepareTestMode();
            } else {
                smsWriter.prepare();
            }
            smsWriter.beginRestore();
            Logger.info(TAG, "SMS restore total : " + total);
            //reset progress here
            current = 0;
            this.total = total;

            for (int i = 0; i < total; i++) {
                if (!smsWriter.restoreMessage(i)) {
                    allSucceeded = false;
                }
                // This counts failed messages too, so progress reaches total even when some
                // messages fail.
                current++;
                if (stopFlag.get()) {
                    break;
                }
            }
            smsWriter.finishRestore();
        } catch (IOException e) {
            Logger.error(TAG, "IOException : ", e);
            throw e;
        } finally {
            smsWriter.release();
            if (!allSucceeded) {
                Logger.info(TAG,"Failure occurred when restoring");
            }
        }
    }

    /**
     * Blocks the calling thread until unlockRecoverSms releases the lock. It stores the current
     * default SMS package as the remote name first. It returns at once in test mode or when this
     * app is already the default.
     */
    private void setAsDefaultSmsApp(){
        String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(context);
        if (SystemUtils.isTestMode() || context.getPackageName().equals(defaultSmsApp)) {
            return;
        }

        MigrationConfig config = MigrationConfig.getInstance(context);
        config.setRemoteName(defaultSmsApp);
        sendMessage(29, 1, 0, null);
        recoverLock = new CountDownWaiter();
        recoverLock.set();
        recoverLock.await();
    }

    @Override
    public boolean prepareData() {
        // In transfer mode, the file is queued only once for each batch.
        if(transferMode) {
            if(isBatchAddComplete()) {
                Logger.info(TAG, " batch is add to wlanclientsession, so pass");
                return true;
            }
            TransferTask.SessionItem sessionItem = new TransferTask.SessionItem(backupPath, "/Download/DataMigration"
                    + File.separator + "Sms", 66049);
            sessionItem.setSelected(true);
            onBatchSession(sessionItem);
        }else {
            // Both the app op and READ_SMS are required.
            if(PermissionUtil.isOpAllowed(context, 14) && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_DENIED){
                Logger.info(TAG, "[DM-PerfDebug]: start backing up " + name);
                backupSms();
                Logger.info(TAG, "[DM-PerfDebug]: end backing up " + name);
                // File.length() is 0 when no file was written.
                setTotalLength(new File(backupPath).length());
            }else {
                setPermissionDenied(true);
            }
            // This runs whether or not the permission check passed.
            transferMode = true;
            onBackupComplete(actionType);
        }
        return true;
    }

    @Override
    public void onPrepare() {
        // This can block before the op check, until the lock is released.
        setAsDefaultSmsApp();
        if(!PermissionUtil.isOpAllowed(context, 15)){
            setPermissionDenied(true);
        }
    }

    @Override
    public boolean handleItem(ItemInfo item) {
        // The write op is granted before the restore starts writing messages.
        SmsAuthorityHelper.grantWriteSmsAuthority(context);

        String fileName = buildPath(item);
        boolean success = true;
        Logger.info(TAG, "[DM-PerfDebug]: start recovering " + name);
        try {
            long startTime = System.currentTimeMillis();
            restoreSms(context, fileName);
            long totalTime = System.currentTimeMillis() - startTime;
            Logger.info(TAG, "restore sms totalTime = " + totalTime + " ms");
        }catch(Exception e){
            Logger.debug(TAG,"Failed to restore SMS: " + e);
            e.printStackTrace();
            success = false;
        }
        Logger.info(TAG, "[DM-PerfDebug]: end start recovering " + name);
        return success;
    }

    @Override
    public int getUiPercent() {
        if (total == 0) {
            return 0;
        } else {
            return getPercent();
        }
    }

    @Override
    protected void stopAction() {
        // This releases a thread still waiting in setAsDefaultSmsApp, so the cancel does not leave
        // it blocked.
        super.stopAction();
        unlockRecoverSms();
    }

    public void unlockRecoverSms() {
        // recoverLock is null until setAsDefaultSmsApp runs, and it is released only while held.
        if ( null != recoverLock && recoverLock.isSet()) {
            Logger.info(TAG,"unLockRecoverSms");
            recoverLock.reset();
        }
    }

    @Override
    public boolean handleBatch(BatchInfo batch) {
        return true;
    }
}
