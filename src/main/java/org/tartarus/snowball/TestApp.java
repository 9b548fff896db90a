/*
 * Reads a text file, splits it on whitespace into lowercased words, stems each word with a
 * Snowball stemmer chosen by name at runtime, and writes one result per line to standard output or
 * to the file given after "-o".
 */
package org.tartarus.snowball;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class TestApp {
	private static void usage() {
		System.err
				.println("Usage: TestApp <algorithm> <input file> [-o <output file>]");
	}

	public static void main(String[] args) throws Throwable {
		if (args.length < 2) {
			usage();
			return;
		}

		// The algorithm name becomes part of the class name, so "english" loads
		// org.tartarus.snowball.ext.englishStemmer.
		Class stemClass = Class.forName("org.tartarus.snowball.ext." + args[0]
				+ "Stemmer");
		SnowballStemmer stemmer = (SnowballStemmer) stemClass.newInstance();

		Reader reader = new InputStreamReader(new FileInputStream(args[1]));
		reader = new BufferedReader(reader);
		StringBuffer input = new StringBuffer();

		OutputStream outstream = System.out;
		if (args.length > 2) {
			// "-o" must be followed by a path; three arguments are rejected.
			if (args.length < 4 || !args[2].equals("-o")) {
				usage();
				return;
			}
			outstream = new FileOutputStream(args[3]);
		}
		Writer output = new OutputStreamWriter(outstream);
		output = new BufferedWriter(output);

		int repeats = 1;
		if (args.length > 4) {
			// The stemmer reruns on its own output, so with a repeat count of 3 the word is
			// stemmed three times, and with 0 it is written unstemmed.
			repeats = Integer.parseInt(args[4]);
		}

		int repeat;
		char ch;

		while (true) {
			int readCh = reader.read();
			if (readCh == -1) {
				if (input.length() == 0)
					break;
				// A pending word at end of input is flushed by a fake space; the next read hits -1
				// with an empty buffer and exits.
				readCh = ' ';
			}
			ch = (char) readCh;
			if (Character.isWhitespace((char) ch)) {
				if (input.length() > 0) {
					stemmer.setCurrent(input.toString());
					for (repeat = repeats; repeat > 0; repeat--) {
						stemmer.stem();
					}
					output.write(stemmer.getCurrent());
					output.write('\n');
					input.delete(0, input.length());
				}
			} else
				input.append(Character.toLowerCase(ch));
		}
		// Buffered output must be flushed or trailing lines may never be written.
		output.flush();
	}
}
