/*
 * Computes hash digests of streams and files and renders them as uppercase hexadecimal. getFileMD5
 * picks MD5, and getFileDigest opens the file and closes it in a finally block. getDigest feeds
 * the stream through the MessageDigest in 1024-byte chunks before byteArrayToHex formats the
 * result. Failures are printed and turned into a null return, except that getDigest lets
 * IOException propagate.
 */
package com.mirofen.googleinstall.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageDigestUtils {


    /**
     * 从字节数组到16进制字符串的转换
     */
    public static String byteArrayToHex(byte[] byteArray) {
        // 首先初始化一个字符数组，用来存放每个16进制字符
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        // new一个字符数组，这个就是用来组成结果字符串的（解释一下：一个byte是八位二进制，也就是2位十六进制字符（2的8次方等于16的2次方））
        char[] resultCharArray = new char[byteArray.length * 2];
        // 遍历字节数组，通过位运算（位运算效率高），转换成字符放到字符数组中去
        int index = 0;
        for (byte b : byteArray) {
            // b is sign-extended to int, so masking with 0xf after the shift keeps only the high
            // nibble; for 0xAB (-85) the two indexes are 10 and 11, giving AB.
            resultCharArray[index++] = hexDigits[b >>> 4 & 0xf];
            resultCharArray[index++] = hexDigits[b & 0xf];
        }
        // 字符数组组合成字符串返回
        return new String(resultCharArray);
    }

    /**
     * 获取输入流摘要
     *
     * @param md          摘要算法
     * @param inputStream 输入流
     * @return 摘要
     * @throws IOException
     */
    public static String getDigest(MessageDigest md, InputStream inputStream) throws IOException {
        // reset discards any earlier partial input on the passed MessageDigest; the loop ends when
        // read returns -1 at the end of the stream.
        md.reset();
        byte[] bytes = new byte[1024];
        int len;
        while ((len = inputStream.read(bytes)) > 0) {
            md.update(bytes, 0, len);
        }
        return byteArrayToHex(md.digest());
    }

    /**
     * 取得文件摘要
     *
     * @param file 要算摘要的文件
     * @param md   摘要算法
     * @return 摘要
     */
    public static String getFileDigest(File file, MessageDigest md) {
        FileInputStream fis = null;
        try {
            // A missing or unreadable file raises FileNotFoundException, which is an IOException,
            // so the method ends in a null return.
            fis = new FileInputStream(file);
            return getDigest(md, fis);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 取得文件摘要
     *
     * @param file 要算摘要的文件
     * @return 文件的MD5
     */
    public static String getFileMD5(File file) {
        try {
            return getFileDigest(file, MessageDigest.getInstance("MD5"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

}
