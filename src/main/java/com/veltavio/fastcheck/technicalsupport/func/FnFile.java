/*
 * Reads a whole file as UTF-8 text, line by line, and returns it, or returns null when opening or
 * reading fails. The reader is closed in every case.
 */
package com.veltavio.fastcheck.technicalsupport.func;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads text files such as the default config copied from the assets.
 */
public class FnFile {

	public FnFile() {

	}

	// 读取文本文件内容，失败时返回null
	public String readFileContent(File file) {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line endings, so each line is rejoined with \n. A file "a\r\nb"
				// comes back as "a\nb\n", and an empty file as "".
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
}
