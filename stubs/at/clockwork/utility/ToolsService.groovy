// Stand-in for the maker's utility library (not served by any registry): the number, byte, date
// and file helpers this program calls.
package at.clockwork.utility

import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ToolsService {
    static int hexToDecimal(String hex) {
        Integer.parseInt(hex.trim(), 16)
    }

    static Integer newInteger(String text) {
        new Integer(text.trim())
    }

    static Long newLong(String text) {
        new Long(text.trim())
    }

    static boolean newBoolean(String text) {
        Boolean.parseBoolean(text.trim())
    }

    static int stringToInteger(String text) {
        text?.trim()?.isInteger() ? text.trim() as int : 0
    }

    static long stringToLong(String text) {
        text?.trim()?.isLong() ? text.trim() as long : 0L
    }

    static byte[] getByteArrayFromHexString(String hex) {
        hex.decodeHex()
    }

    static String getStringFromByteArray(byte[] bytes) {
        new String(bytes, "ISO-8859-1").replaceAll(/\u0000+$/, "")
    }

    static String trimLeadingString(String text, String leading) {
        while (leading && text.startsWith(leading)) text = text.substring(leading.size())
        text
    }

    static Date startOfDay(Date date) {
        ((Date) date.clone()).clearTime()
    }

    static void saveUrl(String target, String url) {
        File file = new File(target)
        file.parentFile?.mkdirs()
        new URL(url).withInputStream { input -> file.withOutputStream { it << input } }
    }

    static String getMD5FromFile(String filename) {
        MessageDigest.getInstance("MD5").digest(new File(filename).bytes).encodeHex().toString()
    }

    static void zipFile(String source, String target, boolean deleteSource) {
        File file = new File(source)
        new ZipOutputStream(new FileOutputStream(target)).withCloseable { zip ->
            zip.putNextEntry(new ZipEntry(file.name))
            zip << file.bytes
            zip.closeEntry()
        }
        if (deleteSource) file.delete()
    }
}
