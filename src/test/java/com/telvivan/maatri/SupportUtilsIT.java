/*
 * Must run from the packaged jar. It expects SupportUtils to read the product's properties from
 * the jar's manifest and logBanner to write one line built from them. manifestMissing is expected
 * to stay false.
 */
package com.telvivan.maatri;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Runs from the packaged jar, whose manifest gives the product's properties. */
public class SupportUtilsIT {
    @Test
    public void readsTheProductFromTheManifest() {
        // The key has spaces around it, so lookups are expected to trim it.
        assertEquals("Maatri", SupportUtils.getProperty(" product.longname "));
        assertEquals("maatri", SupportUtils.getProperty("product.id"));
        assertEquals(".db", SupportUtils.getProperty("product.db.file.suffix1"));
        assertArrayEquals(new byte[]{1, 0, 'b', 0, 1}, SupportUtils.versionBytes());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SupportUtils.logBanner(new Database(new Logger(new PrintStream(bytes))));
        assertEquals("-: Maatri 1.0-b1 :-" + Maatri.LINE_SEPARATOR, bytes.toString());
        assertFalse(Maatri.manifestMissing);
    }
}
