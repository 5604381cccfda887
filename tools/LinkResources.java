/*
 * Build step (run from the project directory as `java tools/LinkResources.java`): compiles
 * src/main/res and src/main/AndroidManifest.xml with aapt into target/resources.ap_ and generates
 * com.example.mesdk.R into target/generated-sources/r.
 *
 * values/public.xml fixes the ids of com.tallanex.lib_vivo.R, where drawable is type 0x01. aapt
 * (v1) always makes type 0x01 attr and refuses that, so aapt runs on a copy of res/ whose
 * public.xml has every id one type higher (0x7fTTxxxx -> 0x7f(TT+1)xxxx). Afterwards every
 * 0x7f reference is moved back down one type: in resources.arsc (the empty attr type is dropped
 * and the other types renumbered), in each compiled XML file of the apk, and in R.java.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * main runs in a fixed order: it copies res/ with the public.xml ids raised one type, runs aapt on
 * the copy, lowers the ids inside the apk, and then lowers each generated R.java the same way. The
 * static fields are constants, so no state passes between calls.
 */
public class LinkResources {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Group 1 is the two hex digits of the type and group 2 the four of the entry, so 0x7f020005
     * gives 02 and 0005; upper-case digits match too, but shiftText writes lower case.
     */
    static final Pattern APP_ID = Pattern.compile("0x7f([0-9a-fA-F]{2})([0-9a-fA-F]{4})");

    public static void main(String[] args) throws Exception {
        Path res = Paths.get("src/main/res");
        Path assets = Paths.get("src/main/assets");
        Path shifted = Paths.get("target/res-shifted");
        Path gen = Paths.get("target/generated-sources/r");
        Path apk = Paths.get("target/resources.ap_");

        // A leftover file in res-shifted would make Files.copy fail, since it does not replace
        // existing files. An R.java that aapt no longer writes would be lowered again on every
        // run.
        deleteTree(shifted);
        deleteTree(gen);
        Files.createDirectories(gen);
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.collect(Collectors.toList());
        }
        // Files.walk lists a directory before its contents, so each folder exists before files are
        // copied into it. Only files named public.xml are shifted.
        for (Path from : files) {
            Path to = shifted.resolve(res.relativize(from).toString());
            if (Files.isDirectory(from)) {
                Files.createDirectories(to);
            } else if (from.getFileName().toString().equals("public.xml")) {
                String text = new String(Files.readAllBytes(from), StandardCharsets.UTF_8);
                Files.write(to, shiftText(text, 1).getBytes(StandardCharsets.UTF_8));
            } else {
                Files.copy(from, to);
            }
        }

        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m",
                "-M", "src/main/AndroidManifest.xml", "-S", shifted.toString(), "-I", FRAMEWORK,
                "-J", gen.toString(), "-F", apk.toString()));
        // The -A option is passed only when the assets folder exists.
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        // waitFor blocks until aapt exits, so the apk is complete before rewriteApk reads it.
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) {
            throw new IllegalStateException("aapt failed with exit code " + rc);
        }

        // Example: a drawable listed as 0x7f010000 reached aapt as 0x7f020000. After rewriteApk
        // the table and XML say 0x7f010000 again, and the loop below turns the R.java constant
        // back into 0x7f010000.
        rewriteApk(apk);
        List<Path> rFiles;
        try (Stream<Path> s = Files.walk(gen)) {
            rFiles = s.filter(p -> p.getFileName().toString().equals("R.java")).collect(Collectors.toList());
        }
        for (Path r : rFiles) {
            String text = new String(Files.readAllBytes(r), StandardCharsets.UTF_8);
            Files.write(r, shiftText(text, -1).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Moves every 0x7fTTxxxx written in the text by delta types. */
    static String shiftText(String text, int delta) {
        // With delta 1, 0x7f010003 becomes 0x7f020003; with delta -1 it becomes 0x7f000003. Text
        // between matches is kept by appendReplacement and appendTail.
        Matcher m = APP_ID.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            int type = Integer.parseInt(m.group(1), 16) + delta;
            m.appendReplacement(out, String.format("0x7f%02x%s", type, m.group(2)));
        }
        m.appendTail(out);
        return out.toString();
    }

    static void rewriteApk(Path apk) throws IOException {
        // Output goes to a sibling .tmp file, which replaces the apk only after both zip streams
        // are closed.
        Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
        try (ZipFile zip = new ZipFile(apk.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                byte[] data;
                try (InputStream in = zip.getInputStream(e)) {
                    data = readAll(in);
                }
                String name = e.getName();
                // resources.arsc gets shorter, so fixTable returns a new array. Compiled XML keeps
                // its length and is patched in place.
                if (name.equals("resources.arsc")) {
                    data = fixTable(data);
                } else if (name.endsWith(".xml") && (name.equals("AndroidManifest.xml") || name.startsWith("res/"))) {
                    fixXml(data);
                }
                // A fresh entry is needed because the old one carries the sizes and CRC of the old
                // data. For STORED entries, ZipOutputStream needs size, compressed size and CRC
                // before putNextEntry; for DEFLATED entries it computes them itself.
                ZipEntry n = new ZipEntry(name);
                n.setTime(e.getTime());
                n.setMethod(e.getMethod());
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setSize(data.length);
                    n.setCompressedSize(data.length);
                    n.setCrc(crc.getValue());
                }
                out.putNextEntry(n);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * All fields of the binary resource formats are little-endian.
     */
    static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    static int u16(ByteBuffer b, int at) {
        return b.getShort(at) & 0xffff;
    }

    /** A reference into the app package (0x7f) moves one type down. */
    static int down(int ref) {
        // The package id is the top byte and the type the next one, so subtracting 0x10000 lowers
        // the type: 0x7f030012 becomes 0x7f020012. A framework id such as 0x01010000 is returned
        // unchanged.
        return (ref >>> 24) == 0x7f ? ref - 0x10000 : ref;
    }

    /** A Res_value at `at`: reference, attribute and their dynamic forms hold resource ids. */
    static void fixValue(ByteBuffer b, int at) {
        // The data type is the byte at offset 3 of a Res_value, and its 32-bit data is at offset
        // 4. Other types, such as strings and numbers, are left alone.
        int dataType = b.get(at + 3) & 0xff;
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) {
            b.putInt(at + 4, down(b.getInt(at + 4)));
        }
    }

    /** resources.arsc: the ResTable chunk holds a value string pool and the packages. */
    static byte[] fixTable(byte[] in) throws IOException {
        ByteBuffer b = le(in);
        // The ResTable header is copied unchanged. The chunks after it are walked by their size
        // fields, and only package chunks (0x0200) are rewritten.
        int headerSize = u16(b, 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(in, 0, headerSize);
        for (int pos = headerSize; pos < in.length; ) {
            int size = b.getInt(pos + 4);
            byte[] chunk = Arrays.copyOfRange(in, pos, pos + size);
            out.write(u16(b, pos) == 0x0200 ? fixPackage(chunk) : chunk);
            pos += size;
        }
        byte[] table = out.toByteArray();
        // The total size at offset 4 is rewritten because the package chunk shrank.
        le(table).putInt(4, table.length);
        return table;
    }

    static byte[] fixPackage(byte[] in) throws IOException {
        ByteBuffer b = le(in);
        // Offset 8 is the package id; packages other than 0x7f are returned unchanged.
        if (b.getInt(8) != 0x7f) {
            return in;
        }
        int headerSize = u16(b, 2);
        // The fields at 268 and 276 give where the type and key string pools start, counted from
        // the package chunk's start; 272 is the last public type.
        int typeStrings = b.getInt(268);
        int keyStrings = b.getInt(276);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(in, 0, headerSize);
        int newTypeStrings = 0;
        int newKeyStrings = 0;
        for (int pos = headerSize; pos < in.length; ) {
            int type = u16(b, pos);
            int size = b.getInt(pos + 4);
            byte[] chunk = Arrays.copyOfRange(in, pos, pos + size);
            // The type name pool loses 4 bytes, which moves every later chunk. The new pool
            // positions are therefore recorded from out.size() and written into the header after
            // the loop.
            if (pos == typeStrings) {
                newTypeStrings = out.size();
                out.write(dropFirstString(chunk));
            } else if (pos == keyStrings) {
                newKeyStrings = out.size();
                out.write(chunk);
            } else if (type == 0x0202 || type == 0x0201) {
                ByteBuffer c = le(chunk);
                int id = c.get(8) & 0xff;
                // Type 1 is the attr type aapt added, and its chunks are left out. The build stops
                // if that type holds entries, since dropping it would lose them.
                if (id == 1) {
                    if (c.getInt(12) != 0) {
                        throw new IllegalStateException("the attr type is not empty");
                    }
                } else {
                    // Each other type moves down one: drawable at 2 and layout at 3 become 1 and
                    // 2. Only type chunks carry entries with values to fix.
                    c.put(8, (byte) (id - 1));
                    if (type == 0x0201) {
                        fixTypeEntries(c);
                    }
                    out.write(chunk);
                }
            } else {
                out.write(chunk);
            }
            pos += size;
        }
        byte[] pkg = out.toByteArray();
        ByteBuffer p = le(pkg);
        p.putInt(4, pkg.length);
        p.putInt(268, newTypeStrings);
        // lastPublicType drops by one with the removed type, and Math.max keeps a 0 from going
        // negative.
        p.putInt(272, Math.max(0, b.getInt(272) - 1));
        p.putInt(276, newKeyStrings);
        return pkg;
    }

    /** ResTable_type: entry offsets after the header, entries from entriesStart. */
    static void fixTypeEntries(ByteBuffer c) {
        // One 32-bit offset per entry follows the header, counted from entriesStart; -1 marks an
        // entry that this configuration lacks.
        int headerSize = u16(c, 2);
        int entryCount = c.getInt(12);
        int entriesStart = c.getInt(16);
        for (int i = 0; i < entryCount; i++) {
            int offset = c.getInt(headerSize + 4 * i);
            if (offset == -1) {
                continue;
            }
            int e = entriesStart + offset;
            int entrySize = u16(c, e);
            // For a complex entry (flag 0x0001), the parent is at offset 8 and the count at 12.
            // The maps start after the entry header, 12 bytes each: an attribute id, then a
            // Res_value.
            if ((u16(c, e + 2) & 0x0001) != 0) {
                // A bag (style): parent, then count maps of (attribute name, value).
                c.putInt(e + 8, down(c.getInt(e + 8)));
                int count = c.getInt(e + 12);
                for (int m = 0, at = e + entrySize; m < count; m++, at += 12) {
                    c.putInt(at, down(c.getInt(at)));
                    fixValue(c, at + 4);
                }
            } else {
                // A simple entry has one Res_value right after its entry header.
                fixValue(c, e + entrySize);
            }
        }
    }

    /** Removes the first string (the type name "attr") from a string pool. */
    static byte[] dropFirstString(byte[] in) {
        ByteBuffer b = le(in);
        int headerSize = u16(b, 2);
        // The first 4-byte string offset after the pool header is cut out. The string bytes stay,
        // unreferenced, and the remaining offsets, relative to stringsStart, still reach their
        // strings.
        byte[] out = new byte[in.length - 4];
        System.arraycopy(in, 0, out, 0, headerSize);
        System.arraycopy(in, headerSize + 4, out, headerSize, in.length - headerSize - 4);
        ByteBuffer o = le(out);
        o.putInt(4, out.length);
        // Offset 8 is the string count, 20 the string data start and 24 the style data start,
        // which stays 0 when there are no styles.
        o.putInt(8, b.getInt(8) - 1);
        o.putInt(20, b.getInt(20) - 4);
        if (b.getInt(24) != 0) {
            o.putInt(24, b.getInt(24) - 4);
        }
        return out;
    }

    /** A compiled XML file: fixes the resource map and the typed values of attributes, in place. */
    static void fixXml(byte[] data) {
        ByteBuffer b = le(data);
        // Data that is not compiled XML (its first chunk type is not 0x0003) is left as it is.
        if (data.length < 8 || u16(b, 0) != 0x0003) {
            return;
        }
        for (int pos = u16(b, 2); pos < data.length; pos += b.getInt(pos + 4)) {
            int type = u16(b, pos);
            int headerSize = u16(b, pos + 2);
            // The resource map (0x0180) holds one attribute id per attribute name, so app
            // attribute ids are lowered too.
            if (type == 0x0180) {
                for (int at = pos + headerSize; at < pos + b.getInt(pos + 4); at += 4) {
                    b.putInt(at, down(b.getInt(at)));
                }
            } else if (type == 0x0102) {
                // After the node header of a start element (0x0102), offsets 8, 10 and 12 give the
                // first attribute's offset, the size of each attribute and their count. Each
                // attribute's typed value is 12 bytes in.
                int ext = pos + headerSize;
                int start = u16(b, ext + 8);
                int size = u16(b, ext + 10);
                int count = u16(b, ext + 12);
                for (int i = 0; i < count; i++) {
                    fixValue(b, ext + start + i * size + 12);
                }
            } else if (type == 0x0104) {
                // A CDATA node (0x0104) holds one Res_value 4 bytes after its header.
                fixValue(b, pos + headerSize + 4);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        List<Path> all;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order lists children before their parent, so each directory is already empty
            // when it is deleted.
            all = s.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path p : all) {
            Files.delete(p);
        }
    }
}
