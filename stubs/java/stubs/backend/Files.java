// Backend stand-in for local runs and tests (not the real service): the binary files it serves,
// generated at start (WAV tones, PNG images, one-page PDFs, FB2 books, a ZIP in place of an APK).
// Video works point at a WAV file too (audio only): a real MP4 can't be written plainly here.
package stubs.backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * Builds every served file once, in the constructor, from the records in Data and keeps them in an
 * insertion-ordered map from URL path to a two-element array of content type and bytes, which
 * bytes(path) reads back, giving null for an unknown path. Images are drawn with AWT after the
 * constructor switches it to headless mode, each a 320-pixel circle whose hue comes from the
 * name's hash, so one name always gives the same picture. Tracks become one-second sine tones and
 * books a hand-built PDF and, where flagged, an FB2 whose paragraphs runs() splits into plain,
 * bold and note pieces. Releases are served as a one-entry ZIP.
 */
final class Files {
    /** path -> {content type, bytes}. */
    final Map<String, Object[]> files = new LinkedHashMap<>();

    Files(Data d) {
        System.setProperty("java.awt.headless", "true");
        for (Data.Work w : d.works) {
            png("work-" + w.id());
            for (Data.Track t : w.tracks()) put("/files/" + t.kind() + "/" + t.fileId() + ".wav", "audio/wav", wav(t.freq()));
            for (Data.Book b : w.books()) {
                if (b.pdf()) put("/files/book/" + b.fileId() + ".pdf", "application/pdf", pdf(b.title(), b.fileId()));
                if (b.fb2()) put("/files/book/" + b.fileId() + ".fb2", "application/x-fictionbook+xml", fb2(b, w, d));
            }
        }
        for (Data.Author a : d.authors) png("author-" + a.id());
        for (Data.Cat c : d.cats) png("category-" + c.id());
        for (Data.Topic t : d.topics) png("topic-" + t.id());
        for (Data.Article a : d.articles) png("article-" + a.id());
        for (Data.Campaign c : d.campaigns) png("campaign-" + c.id());
        for (String s : List.of("slide-1", "slide-2", "slide-3", "slide-4", "feast", "user-u1")) png(s);
        for (Data.Release r : d.releases) put("/files/app/" + r.name() + ".apk", "application/vnd.android.package-archive", zip(r));
    }

    private void put(String path, String type, byte[] bytes) { files.put(path, new Object[]{type, bytes}); }

    byte[] bytes(String path) { Object[] f = files.get(path); return f == null ? null : (byte[]) f[1]; }

    private void png(String name) { put("/files/img/" + name + ".png", "image/png", png(name, 320)); }

    /** One second of a sine tone, 8 kHz mono 16-bit PCM. */
    static byte[] wav(int freq) {
        int rate = 8000, n = rate;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n * 2);
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(out, 36 + n * 2, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(out, 16, 4); le(out, 1, 2); le(out, 1, 2); le(out, rate, 4); le(out, rate * 2, 4); le(out, 2, 2); le(out, 16, 2);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le(out, n * 2, 4);
        for (int i = 0; i < n; i++) le(out, (int) (Math.sin(2 * Math.PI * freq * i / rate) * 8000), 2);
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((v >> (8 * i)) & 0xff);
    }

    /** A square image of one solid coloured circle on a light background; colours follow the name. */
    static byte[] png(String name, int size) {
        float hue = (name.hashCode() & 0xffff) / 65536f;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor(hue, 0.12f, 0.97f));
        g.fillRect(0, 0, size, size);
        g.setColor(Color.getHSBColor(hue, 0.65f, 0.75f));
        g.fillOval(size / 6, size / 6, size * 2 / 3, size * 2 / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A one-page PDF written by hand (Helvetica, so the text is in Latin letters). */
    static byte[] pdf(String title, long id) {
        String text = "Dorvolia stand-in book " + id + " (" + title.length() + " chars in title)";
        String content = "BT /F1 18 Tf 60 760 Td (" + text + ") Tj 0 -30 Td /F1 12 Tf (Local test document, one page.) Tj ET";
        List<String> objects = List.of(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(b.length());
            b.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) b.append(String.format("%010d 00000 n \n", o));
        b.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** An FB2 document from the book's chapters ("*x*" bold, "[^n]" a note, "[img]" the cover). */
    static byte[] fb2(Data.Book b, Data.Work w, Data d) {
        Data.Author a = d.author(w.author());
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">\n")
            .append("<description><title-info><genre>religion</genre><author><first-name>").append(esc(a.name().split(" ")[0]))
            .append("</first-name><last-name>").append(esc(a.name().substring(a.name().indexOf(' ') + 1))).append("</last-name></author><book-title>").append(esc(b.title())).append("</book-title><lang>ru</lang></title-info></description>\n<body>\n");
        for (String[] ch : b.chapters()) {
            x.append("<section><title><p>").append(esc(ch[0])).append("</p></title>\n");
            for (int i = 1; i < ch.length; i++) {
                if (ch[i].equals("[img]")) { x.append("<image l:href=\"#cover.png\"/>\n"); continue; }
                x.append("<p>");
                for (String[] run : runs(ch[i])) {
                    if (run[0].equals("b")) x.append("<strong>").append(esc(run[1])).append("</strong>");
                    else if (run[0].equals("n")) x.append("<a l:href=\"#n").append(run[1]).append("\" type=\"note\">[").append(run[1]).append("]</a>");
                    else x.append(esc(run[1]));
                }
                x.append("</p>\n");
            }
            x.append("</section>\n");
        }
        x.append("</body>\n<body name=\"notes\">\n");
        for (int i = 0; i < b.notes().length; i++)
            x.append("<section id=\"n").append(i + 1).append("\"><p>").append(esc(b.notes()[i])).append("</p></section>\n");
        x.append("</body>\n<binary id=\"cover.png\" content-type=\"image/png\">")
            .append(java.util.Base64.getEncoder().encodeToString(png("work-" + w.id(), 64))).append("</binary>\n</FictionBook>\n");
        return x.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Splits inline markup into runs {kind, text}: kind "t" plain, "b" bold, "n" note number. */
    static List<String[]> runs(String s) {
        List<String[]> out = new ArrayList<>();
        int i = 0;
        StringBuilder plain = new StringBuilder();
        while (i < s.length()) {
            int end;
            if (s.charAt(i) == '*' && (end = s.indexOf('*', i + 1)) > i + 1) {
                if (plain.length() > 0) { out.add(new String[]{"t", plain.toString()}); plain.setLength(0); }
                out.add(new String[]{"b", s.substring(i + 1, end)});
                i = end + 1;
            } else if (s.startsWith("[^", i) && (end = s.indexOf(']', i)) > i + 2) {
                if (plain.length() > 0) { out.add(new String[]{"t", plain.toString()}); plain.setLength(0); }
                out.add(new String[]{"n", s.substring(i + 2, end)});
                i = end + 1;
            } else plain.append(s.charAt(i++));
        }
        if (plain.length() > 0) out.add(new String[]{"t", plain.toString()});
        return out;
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    /** Not a real APK: a small ZIP naming the release, so download and checksum can be tried. */
    static byte[] zip(Data.Release r) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("RELEASE.txt"));
            z.write(("Stand-in release " + r.name() + " (" + r.code() + ")\n").getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
