/*
 * Checks how SdkManager.init obtains its config and how a channel string is read from an APK
 * signing block. Three config sources appear: the server's answer, which is applied and saved; the
 * saved answer when the HTTP request fails; and the assets config when the server refuses and
 * nothing is saved. For the channel, the tests write minimal little-endian zip files byte by byte,
 * each a signing block of one id-value pair followed directly by an empty central directory's end
 * record.
 */
package com.obnorex.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obnorex.merge.adslot.AdSlot;
import com.obnorex.merge.agent.vivo.CacheVivoNativeUtil;
import com.obnorex.merge.agent.vivo.CacheVivoUtil;
import com.obnorex.merge.apk.ApkBlockReader;
import com.obnorex.merge.apk.ReadException;
import com.obnorex.merge.cache.AdCache;
import com.obnorex.merge.manager.AdManager;
import com.obnorex.merge.section.SectionStringReader;

import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start and the fetch of the configuration, and the channel in the APK signing block.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends SdkTestSupport {
    /**
     * Three units: the vivo interstitial and reward video at priority 5, and the native
     * interstitial at priority 1.
     */
    private static final String CONFIG = config(vivo("v-int/s-int/5", "v-rv/s-rv/5", null, null) + ","
            + vivoNative("n-int/s-nint/1", null, null), position("level_end", "Interstitial", "vivo", "vivoNative"));

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void initAppliesAndSavesTheServersConfig() {
        configAnswer = CONFIG;
        startGame();
        List<AdSlot> slots = AdManager.getInstance().adSlots;
        // There is one slot per unit; the first is s-int on the vivo cache utility, and the third
        // uses the native one.
        assertEquals(3, slots.size());
        assertEquals("s-int", slots.get(0).adSid);
        assertTrue(slots.get(0).cacheUtil instanceof CacheVivoUtil);
        assertTrue(slots.get(2).cacheUtil instanceof CacheVivoNativeUtil);
        assertEquals("level_end", AdManager.getInstance().positionConfigs.get(0).name);
        // The whole answer is saved as received, envelope included.
        assertEquals(CONFIG, AdCache.getDataSource(game));
    }

    @Test
    public void aPositionWithoutOneOfItsArraysDoesNotStopTheConfig() {
        // The first position loses its suppliersPercent array, and the second must still be read
        // after it.
        configAnswer = config(vivo("v-int/s-int/5", null, null, null), position("no_percent", "Interstitial", "vivo")
                .replace(",'suppliersPercent':[]", "") + "," + position("level_end", "Interstitial", "vivo"));
        startGame();
        assertEquals(2, AdManager.getInstance().positionConfigs.size());
        assertEquals("level_end", AdManager.getInstance().positionConfigs.get(1).name);
    }

    @Test
    public void requestIsSignedOverItsBiz() throws Exception {
        configAnswer = CONFIG;
        startGame();
        JSONObject request = received.get(0);
        assertEquals(20000, request.getInt("actionId"));
        JSONObject biz = request.getJSONObject("biz");
        assertEquals("test-app", biz.getString("appid"));
        // The aaid sent is the one AdCache stores for the device.
        assertEquals(AdCache.getDeviceAaid(game), biz.getString("aaid"));
        // The sign is the MD5 of biz's JSON text plus the salt, as 32 lower-case hex digits.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((biz + "YOUR_SIGN_SALT").getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), request.getString("sign"));
    }

    @Test
    public void httpFailureAppliesTheSavedAnswer() {
        // A saved answer is put in place first, and a null configAnswer makes the server reply
        // 500.
        AdCache.saveDataSource(RuntimeEnvironment.getApplication(), CONFIG);
        configAnswer = null;
        startGame();
        assertEquals("s-int", AdManager.getInstance().adSlots.get(0).adSid);
    }

    @Test
    public void refusedAnswerWithNothingSavedAppliesTheAssetConfig() {
        configAnswer = "{\"actionId\":20001,\"code\":404,\"msg\":\"unknown appid\"}";
        startGame();
        // default-vivo-int comes from the config bundled in assets.
        assertEquals("default-vivo-int", AdManager.getInstance().adSlots.get(0).adSid);
        // A refused answer is not saved, so the stored data source stays empty.
        assertEquals("", AdCache.getDataSource(game));
    }

    @Test
    public void channelIsReadFromTheSigningBlock() throws Exception {
        // The value comes back for the id 1903654775; for the other id, the result is an empty
        // string.
        assertEquals("store-7", SectionStringReader.readStringSection(apk(1903654775, "store-7")));
        assertEquals("", SectionStringReader.readStringSection(apk(0x7109871a, "signature")));
        // A zip without a signing block also yields an empty string.
        File plainZip = folder.newFile();
        Files.write(plainZip.toPath(), endOfCentralDirectory(0));
        assertEquals("", SectionStringReader.readStringSection(plainZip));

        ByteBuffer block = ByteBuffer.wrap(signingBlock(1, "x")).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 8 holds the pair's length, and 99 claims more bytes than the block has, which
        // parseIdValues must refuse with ReadException.
        block.putLong(8, 99);
        try {
            ApkBlockReader.parseIdValues(block);
            fail("a pair longer than the block was read");
        } catch (ReadException expected) {
        }
    }

    /** A zip with no entries whose central directory follows a signing block of one id-value pair. */
    private File apk(int id, String value) throws Exception {
        // The file is 4 zero bytes, then the block, then the 22-byte end record, which puts the
        // central directory at 4 plus the block length, right where the block ends. For "store-7"
        // the block is 51 bytes, the file 77 bytes and the offset 55.
        byte[] block = signingBlock(id, value);
        ByteBuffer file = ByteBuffer.allocate(4 + block.length + 22).order(ByteOrder.LITTLE_ENDIAN);
        file.put(new byte[4]).put(block).put(endOfCentralDirectory(4 + block.length));
        File apk = folder.newFile();
        Files.write(apk.toPath(), file.array());
        return apk;
    }

    private static byte[] signingBlock(int id, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The size counts everything after the leading size field: the 8-byte pair length, the
        // 4-byte id, the value, the 8-byte repeated size and the 16-byte magic. That gives 12 + 7
        // + 24 = 43 for "store-7", and the array adds 8 for the leading field.
        long size = 12 + bytes.length + 24;
        ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
        // The pair length covers the id and the value, 4 plus the value's bytes.
        block.putLong(size).putLong(4 + bytes.length).putInt(id).put(bytes).putLong(size);
        block.put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        return block.array();
    }

    private static byte[] endOfCentralDirectory(int centralDirectoryOffset) {
        ByteBuffer record = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
        // After the signature come two zero disk numbers, entry counts of 0, a central directory
        // size of 0 and its offset; the last two bytes stay 0, meaning an empty comment.
        record.putInt(0x06054b50).putInt(0).putShort((short) 0).putShort((short) 0).putInt(0).putInt(centralDirectoryOffset);
        return record.array();
    }
}
