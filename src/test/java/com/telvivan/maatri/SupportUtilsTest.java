/*
 * Unit tests for SupportUtils, run from classes rather than the jar. They cover fixed-width
 * big-endian encoding of longs, timestamped wrapped logging, a cipher round trip, type and
 * persistable checks, and key serialization with its checksum. They also cover writing and reading
 * fields through accessors, failures to make or load classes, and comparison of db file paths.
 * Most failures are expected as MaatriException with errorCode -2. The last test expects no
 * manifest, the opposite of SupportUtilsIT.
 */
package com.telvivan.maatri;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.crypto.Cipher;

import org.junit.Test;

public class SupportUtilsTest {
    private static final String LS = Maatri.LINE_SEPARATOR;
    /**
     * Continuation lines are indented by 26 spaces. That is the width of the prefix: "Message[" is
     * 8 characters, plus 8 digits, an underscore, 6 digits and "]: " (3).
     */
    private static final String PAD = SupportUtils.repeat(26, " ");

    @Test
    public void encodesAndDecodesLongsBigEndian() {
        // The first argument is the width in bytes, and the highest byte comes first: 0x1234
        // becomes 0x12, 0x34.
        assertArrayEquals(new byte[]{0x12, 0x34}, SupportUtils.encodeLong(2, 0x1234));
        assertEquals(255, SupportUtils.decodeLong(new byte[]{0, (byte)0xFF}));
        assertEquals(0x0102030405060708L, SupportUtils.decodeLong(SupportUtils.encodeLong(8, 0x0102030405060708L)));
        // The first byte counts as signed: {0, 0xFF} decodes to 255, but the single byte 0xFF
        // decodes to -1.
        assertEquals(-1, SupportUtils.decodeLong(SupportUtils.encodeLong(1, 255)));
    }

    @Test
    public void logsWrappedMessagesAndToTheThreadsConnection() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Logger logger = new Logger(new PrintStream(bytes));
        // Surrounding spaces are trimmed and the empty line is dropped. "two" follows on a new
        // line, indented by PAD.
        SupportUtils.logWrapped(logger, " one" + LS + LS + "two ");
        assertTrue(bytes.toString().matches("Message\\[\\d{8}_\\d{6}\\]: one" + LS + PAD + "two" + LS));

        bytes.reset();
        // This thread has no SessionConnection registered, so nothing is expected to be logged.
        Thread other = new Thread(() -> SupportUtils.logToConnection("lost"));
        other.start();
        other.join();
        assertEquals("", bytes.toString());

        // The connection is made on the test thread and registered under it. Ids come from a
        // static counter that other tests also advance, so the expected text uses getId rather
        // than a fixed number.
        SessionConnection con = new SessionConnection("main", logger);
        SupportUtils.logToConnection("hello");
        assertTrue(bytes.toString().matches("Message\\[\\d{8}_\\d{6}\\]: Connection:" + con.getId()
            + " Name:main" + LS + PAD + "hello" + LS));
    }

    @Test
    public void ciphersRoundTripWithAGeneratedKey() throws Exception {
        byte []key = SupportUtils.generateKey();
        // The key is 8 bytes long. The sealed bytes must differ from the plain text and must
        // decrypt back to it with the same key.
        assertEquals(8, key.length);
        Cipher cipher = Cipher.getInstance("Blowfish");
        byte []plain = "secret text".getBytes();
        byte []sealed = SupportUtils.cipherBytes(true, cipher, plain, key);
        assertFalse(java.util.Arrays.equals(plain, sealed));
        assertArrayEquals(plain, SupportUtils.cipherBytes(false, cipher, sealed, key));
        // With a null cipher, the very same array comes back.
        assertSame(plain, SupportUtils.cipherBytes(true, null, plain, key));
        // Five bytes are not a whole 8-byte Blowfish block, so deciphering them fails with
        // errorCode -2.
        assertEquals(-2, assertThrows(MaatriException.class,
            () -> SupportUtils.cipherBytes(false, cipher, new byte[5], key)).errorCode);
    }

    @Test
    public void checksTypesAndPersistableClasses() throws Exception {
        // Option 2 admits int, String and Integer, but not double or int[]. Option 0 admits
        // double, Double and int[], but not void or Object.
        assertTrue(SupportUtils.isSupportedType(2, int.class));
        assertTrue(SupportUtils.isSupportedType(2, String.class));
        assertFalse(SupportUtils.isSupportedType(2, double.class));
        assertFalse(SupportUtils.isSupportedType(2, int[].class));
        assertTrue(SupportUtils.isSupportedType(0, double.class));
        assertTrue(SupportUtils.isSupportedType(2, Integer.class));
        assertTrue(SupportUtils.isSupportedType(0, Double.class));
        assertTrue(SupportUtils.isSupportedType(0, int[].class));
        assertFalse(SupportUtils.isSupportedType(0, void.class));
        assertFalse(SupportUtils.isSupportedType(0, Object.class));
        SupportUtils.validatePersistable(Row.class);
        assertEquals(-2, assertThrows(MaatriException.class,
            () -> SupportUtils.validatePersistable(String.class)).errorCode);
    }

    @Test
    public void serializesKeyValuesForTheChecksum() {
        // The key for age 12 and name "a" is "12a"; the height 1.5 does not appear in it. With a
        // null name there is no key at all.
        byte []key = SupportUtils.serializeValues(new Row(12, 1.5, "a", null));
        assertEquals("12a", new String(key));
        assertEquals(100 + 20 + 97, SupportUtils.computeChecksum(key));
        assertNull(SupportUtils.serializeValues(new Row(12, 1.5, null, null)));
    }

    @Test
    public void readsBackTheFieldsItWrote() throws Exception {
        // The setters are listed in the same order in which getMethods sorts the getters by name:
        // age, height, name, tags.
        Vector getters = new ClassReflector(Row.class).getMethods(0);
        Vector setters = new Vector();
        setters.add(Row.class.getMethod("setAge", int.class));
        setters.add(Row.class.getMethod("setHeight", Double.class));
        setters.add(Row.class.getMethod("setName", String.class));
        setters.add(Row.class.getMethod("setTags", int[].class));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        SupportUtils.writeFields(out, new Row(41, 1.75, "Bo", new int[]{3, 4}), getters);
        // writeFields returns the stream, which is flushed so both rows reach the byte array. The
        // second row's null name must read back as null.
        SupportUtils.writeFields(out, new Row(7, 1.5, null, new int[]{5}), getters).flush();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Row row = (Row)SupportUtils.readFields(in, new Row(0, 0, "", null), setters);
        assertEquals(41, row.getAge());
        assertEquals(1.75, row.getHeight(), 0);
        assertEquals("Bo", row.getName());
        assertArrayEquals(new int[]{3, 4}, row.getTags());
        row = (Row)SupportUtils.readFields(in, new Row(0, 0, "", null), setters);
        assertNull(row.getName());
        assertArrayEquals(new int[]{5}, row.getTags());
    }

    @Test
    public void failsToMakeOrFindClassesWithCodeMinusTwo() {
        // Integer has no no-argument constructor and Math's constructor is private, so neither can
        // be made; an unknown class name also gives -2.
        assertEquals(-2, assertThrows(MaatriException.class, () -> SupportUtils.newInstanceOf(Integer.class)).errorCode);
        assertEquals(-2, assertThrows(MaatriException.class, () -> SupportUtils.newInstanceOf(Math.class)).errorCode);
        assertEquals(-2, assertThrows(MaatriException.class,
            () -> SupportUtils.loadClassByName("com.telvivan.maatri.Missing")).errorCode);
    }

    @Test
    public void comparesDbFilesByTheirBuiltPaths() {
        // Null and " " are expected to build the same path, as are the user home and "". A
        // trailing separator, or a different directory, makes the paths differ.
        assertTrue(SupportUtils.isSameDbFile(null, " "));
        assertTrue(SupportUtils.isSameDbFile(Maatri.USERHOME, ""));
        assertFalse(SupportUtils.isSameDbFile("/a", "/a/"));
        assertFalse(SupportUtils.isSameDbFile("/a", "/b"));
    }

    @Test
    public void hasNoPropertiesOutsideTheJar() {
        // Outside the jar no manifest is found: getProperty gives null and manifestMissing becomes
        // true.
        assertNull(SupportUtils.getProperty("product.id"));
        assertTrue(Maatri.manifestMissing);
    }
}
