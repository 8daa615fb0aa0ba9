/*
 * Writes the file in one pass with space held back for the headers. startRecording fills
 * HEADER_SIZE zero bytes. Each frame or audio buffer is then appended as a chunk and noted in an
 * in-memory idx1 index. stopRecording appends that index and overwrites the reserved space with
 * the real headers. Video comes from the GL thread and audio from AudioRecorder's thread. Every
 * entry point is synchronized, so chunks never interleave and each chunk's offset, taken from the
 * file length, stays correct.
 */
package com.lorvenia.pencilcamerahd.core;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a recording as an AVI file: an MJPG video stream of the frames the renderer hands in and
 * a 16-bit mono PCM audio stream of the sound AudioRecorder hands in. Data that arrives while it
 * isn't recording is dropped.
 */
public class AVServer {

	/**
	 * Bytes from the file start to the first chunk: the RIFF and hdrl headers, two stream lists
	 * and the movi list header. header() fills exactly this many bytes.
	 */
	private static final int HEADER_SIZE = 324;
	/**
	 * Position of the "movi" tag, from which idx1 offsets count. The first chunk, at 324, is
	 * therefore indexed at 4.
	 */
	private static final int MOVI_OFFSET = 320;

	private static AVServer instance;

	RandomAccessFile file;
	boolean recording = false;
	long startTime;
	int width, height, frames, maxFrameSize;
	long audioBytes;
	/**
	 * idx1 entries of 16 bytes each: id, flags, offset and length. It grows as needed, and
	 * position() is the number of bytes used so far.
	 */
	ByteBuffer index;

	public static synchronized AVServer getInstance(Context context) {
		if (instance == null) {
			instance = new AVServer();
		}
		return instance;
	}

	/**
	 * Opens the video file; throws when it can't.
	 */
	public synchronized void startRecording(String path) throws Exception {
		if (recording) {
			stopRecording();
		}
		file = new RandomAccessFile(path, "rw");
		// Truncates any earlier file at this path.
		file.setLength(0);
		// Placeholder for the headers, which need frame and byte counts that are known only at
		// stop.
		file.write(new byte[HEADER_SIZE]);
		// Room for 1024 entries before writeChunk first doubles it.
		index = ByteBuffer.allocate(16 * 1024).order(ByteOrder.LITTLE_ENDIAN);
		width = height = frames = maxFrameSize = 0;
		audioBytes = 0;
		// The header's frame rate is measured from here to stopRecording.
		startTime = System.currentTimeMillis();
		recording = true;
	}

	/**
	 * Encodes one frame of RGBA pixels as a JPEG.
	 */
	public synchronized void addVideoFrame(ByteBuffer rgba, int w, int h) {
		if (!recording) {
			return;
		}
		JpegImage image = new JpegImage();
		image.setRGBAData(rgba, w, h);
		image.encode();
		byte[] jpeg = image.getJpegData();
		// The header records the first frame's size.
		if (frames == 0) {
			width = w;
			height = h;
		}
		frames++;
		// The largest frame sets the header's suggested buffer size.
		maxFrameSize = Math.max(maxFrameSize, jpeg.length);
		writeChunk("00dc", jpeg, jpeg.length);
	}

	/**
	 * Takes 16-bit little-endian PCM samples.
	 */
	public synchronized void addAudioData(byte[] data, int length) {
		if (!recording) {
			return;
		}
		// Counted in bytes; the header divides by 2 to get the sample count.
		audioBytes += length;
		writeChunk("01wb", data, length);
	}

	/**
	 * Writes the index and the headers, with the frame rate measured over the recording, and
	 * closes the file.
	 */
	public synchronized void stopRecording() {
		if (!recording) {
			return;
		}
		recording = false;
		try {
			// The end of the last chunk; the movi list spans from MOVI_OFFSET to here.
			long moviEnd = file.length();
			file.seek(moviEnd);
			file.write(fourCC("idx1"));
			// The idx1 size is 16 bytes per chunk, e.g. 100 frames and 50 audio buffers give 2400.
			file.write(intBytes(index.position()));
			file.write(index.array(), 0, index.position());
			file.seek(0);
			file.write(header(moviEnd));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The file is closed even when writing the index or headers failed.
		try {
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		file = null;
	}

	private void writeChunk(String id, byte[] data, int length) {
		try {
			// Seeking to the length puts the chunk at the end wherever the file pointer was; the
			// same offset goes into the index.
			long offset = file.length();
			file.seek(offset);
			file.write(fourCC(id));
			file.write(intBytes(length));
			file.write(data, 0, length);
			// RIFF chunks start on even offsets, so an odd length gets one pad byte that the chunk
			// size and the index leave out. For example, a 1001-byte JPEG takes 8 + 1001 + 1
			// bytes.
			if (length % 2 != 0) {
				file.write(0);
			}
			// Doubling copies the entries used so far, and the new buffer's position ends right
			// after them.
			if (index.remaining() < 16) {
				index = ByteBuffer.allocate(index.capacity() * 2).order(ByteOrder.LITTLE_ENDIAN).put(index.array(), 0, index.position());
			}
			// 0x10 flags every chunk as a key frame; each JPEG and each PCM chunk stands alone.
			index.put(fourCC(id)).putInt(0x10).putInt((int) (offset - MOVI_OFFSET)).putInt(length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private byte[] header(long moviEnd) {
		// At least 1 ms, so the rate divisions below never divide by zero.
		long elapsed = Math.max(1, System.currentTimeMillis() - startTime);
		// 16-bit mono audio: 44100 samples of 2 bytes give 88200 bytes per second.
		int byteRate = AudioRecorder.SAMPLE_RATE * 2;
		ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size leaves out its own 8-byte tag and size field. moviEnd + 8 (idx1 tag and
		// size) + the entries - 8 gives moviEnd + index.position().
		b.put(fourCC("RIFF")).putInt((int) (moviEnd + index.position())).put(fourCC("AVI "));
		// 292 = 312 - 20: from after the "hdrl" tag to the start of the movi list.
		b.put(fourCC("LIST")).putInt(292).put(fourCC("hdrl"));
		// avih: microseconds per frame, max bytes per second, padding, flags (has index),
		// total frames, initial frames, streams, suggested buffer size, width, height, reserved.
		b.put(fourCC("avih")).putInt(56);
		// For example, 300 frames in 10000 ms give 10000 * 1000 / 300 = 33333 microseconds per
		// frame.
		b.putInt(frames > 0 ? (int) (elapsed * 1000 / frames) : 0).putInt((int) (maxFrameSize * (long) frames * 1000 / elapsed) + byteRate);
		b.putInt(0).putInt(0x10).putInt(frames).putInt(0).putInt(2).putInt(maxFrameSize);
		b.putInt(width).putInt(height).putInt(0).putInt(0).putInt(0).putInt(0);
		// Video stream: frames * 1000 per elapsed milliseconds gives the measured frame rate.
		b.put(fourCC("LIST")).putInt(116).put(fourCC("strl"));
		b.put(fourCC("strh")).putInt(56).put(fourCC("vids")).put(fourCC("MJPG"));
		// Here scale is 10000 and rate is 300000 for 300 frames in 10000 ms, giving 30 frames per
		// second. The length is the frame count.
		b.putInt(0).putInt(0).putInt(0).putInt((int) elapsed).putInt(frames * 1000).putInt(0).putInt(frames);
		// Quality -1 asks for the default; the frame rectangle runs from 0, 0 to width, height.
		b.putInt(maxFrameSize).putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0)
				.putShort((short) width).putShort((short) height);
		// The bitmap info header: 40 bytes, one plane, 24 bits, MJPG compression, and an image
		// size of 3 bytes per pixel.
		b.put(fourCC("strf")).putInt(40).putInt(40).putInt(width).putInt(height).putShort((short) 1)
				.putShort((short) 24).put(fourCC("MJPG")).putInt(width * height * 3).putInt(0).putInt(0).putInt(0).putInt(0);
		// Audio stream: 16-bit mono PCM, one 2-byte block per sample.
		b.put(fourCC("LIST")).putInt(92).put(fourCC("strl"));
		b.put(fourCC("strh")).putInt(56).put(fourCC("auds")).putInt(0);
		// scale 2 with rate byteRate gives 88200 / 2 = 44100 samples per second, and the length is
		// the sample count.
		b.putInt(0).putInt(0).putInt(0).putInt(2).putInt(byteRate).putInt(0).putInt((int) (audioBytes / 2));
		b.putInt(byteRate).putInt(-1).putInt(2).putLong(0);
		// PCM format tag 1, one channel, block align 2 and 16 bits per sample.
		b.put(fourCC("strf")).putInt(16).putShort((short) 1).putShort((short) 1).putInt(AudioRecorder.SAMPLE_RATE)
				.putInt(byteRate).putShort((short) 2).putShort((short) 16);
		// Its size covers the "movi" tag and every chunk, from MOVI_OFFSET up to moviEnd.
		b.put(fourCC("LIST")).putInt((int) (moviEnd - MOVI_OFFSET)).put(fourCC("movi"));
		return b.array();
	}

	private static byte[] fourCC(String id) {
		// The ids are ASCII, so each gives exactly 4 bytes.
		return id.getBytes();
	}

	private static byte[] intBytes(int value) {
		// AVI integers are little-endian.
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}
}
