import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Minimal PNG writer: signature, IHDR, one zlib-compressed IDAT chunk and IEND.
 */
public final class PngEncoder {
	private static final int FILTER_NONE = 0;
	private static final int FILTER_SUB = 1;
	private static final int FILTER_UP = 2;
	/**
	 * Highest filter type that is accepted.
	 */
	private static final int HIGHEST_FILTER_TYPE = FILTER_UP;

	/**
	 * IHDR chunk type.
	 */
	private static byte[] IHDR_TYPE;
	/**
	 * IDAT chunk type.
	 */
	private static byte[] IDAT_TYPE;
	/**
	 * IEND chunk type.
	 */
	private static byte[] IEND_TYPE;

	/**
	 * The image to encode.
	 */
	private Image image;
	/**
	 * The width of the image.
	 */
	private int width;

	/**
	 * The height of the image.
	 */
	private int height;
	/**
	 * Indicates whether alpha channel is used.
	 */
	private boolean alpha;

	/**
	 * The filter type: 0 (none), 1 (sub) or 2 (up).
	 */
	private int filterType;
	/**
	 * The bytes per pixel.
	 */
	private int bytesPerPixel;

	private byte[] output;
	private int length;
	private int position;
	private byte[] subBuffer;
	private byte[] upBuffer;
	private Crc32 crc;
	private long crcValue;

	/**
	 * Class constructor specifying image to encode. The alpha flag is
	 * ignored; the PNG is always written without alpha channel and without
	 * filtering.
	 * 
	 * @param image
	 *            The image to encode.
	 * @param alpha
	 *            Ignored.
	 */
	public PngEncoder(final Image image, final boolean alpha) {
		// Always writes RGB with no filter, whatever alpha says.
		this(image, false, FILTER_NONE, 0);
	}

	/**
	 * Class constructor specifying image to encode, whether alpha channel is
	 * used and filter method to use.
	 * 
	 * @param image
	 *            The image to encode.
	 * @param alpha
	 *            Specifies wether the resulting PNG shall use an alpha channel.
	 * @param filterType
	 *            The filter to use.
	 * @param compressionLevel
	 *            Unused.
	 */
	private PngEncoder(final Image image, final boolean alpha, final int filterType,
			final int compressionLevel) {
		this.crc = new Crc32();

		// Initialize members
		this.image = image;
		this.alpha = alpha;
		this.filterType = FILTER_NONE;

		// Set filter to use if it is a known one
		if (filterType <= HIGHEST_FILTER_TYPE)
			this.filterType = filterType;
	};

	/**
	 * Class constructor that uses default attributes: Alpha is disabled.
	 */
	public PngEncoder() {
		this(null, false, FILTER_NONE, 0);
	}

	/**
	 * Creates an array of bytes that is the PNG equivalent of the current image.
	 * 
	 * @return an array of bytes, or null if there was a problem
	 */
	public final byte[] encode() {
		int currentPosition = 0;

		byte[] pngHeader = new byte[] {
				// Write the PNG header
				(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };

		if (this.image == null)
			return null;

		this.width = this.image.getWidth();
		this.height = this.image.getHeight();

		/*
		 * Prepare output. Room for the uncompressed data
		 * ((width+1)*height*3) plus 200 bytes for the headers; the buffer
		 * grows when needed.
		 */
		this.output = new byte[(this.width + 1) * this.height * 3 + 200];

		// Clear the length of the buffer
		this.length = 0;
		// Output begins with the fixed 8-byte PNG signature.
		this.position = writeBytes(pngHeader, currentPosition);

		// Write IHDR chunk
		currentPosition = this.position;
		// Length of chunk: 13 Bytes; the CRC starts behind it
		currentPosition = this.position = writeInt(13, currentPosition);

		// Write chunk type/name
		this.position = writeBytes(PngEncoder.IHDR_TYPE, this.position);

		// Get width of image
		this.width = this.image.getWidth();
		this.position = writeInt(this.width, this.position);

		// Get height of image
		this.height = this.image.getHeight();
		this.position = writeInt(this.height, this.position);

		// Write bit depth: Always uses 8 bits per channel
		this.position = writeByte(8, this.position);

		// Write colour type
		this.position = writeByte(this.alpha ? 6 : 2, this.position);

		// Write compression method (always zero)
		this.position = writeByte(0, this.position);

		// Write filter method (always zero)
		this.position = writeByte(0, this.position);

		// Write interlace method (none: ie image is not interlaced)
		this.position = writeByte(0, this.position);

		// Calculate and write CRC code of chunk
		this.crc.reset();
		this.crc.update(this.output, currentPosition, this.position
				- currentPosition);
		this.crcValue = this.crc.getValue();
		// The CRC is only valid if computed over exactly the chunk type and data written before
		// it.
		this.position = writeInt((int) (this.crcValue), this.position);

		// Write PNG chunks
		if (writeImageData() == false) {
			// Any compression error makes encode return null.
			this.output = null;
		} else {
			// Write end chunk
			this.position = writeInt(0, this.position);
			this.position = writeBytes(PngEncoder.IEND_TYPE, this.position);

			this.crc.reset();
			// IEND has no data, so its CRC covers only the type bytes.
			this.crc.update(PngEncoder.IEND_TYPE);
			this.crcValue = this.crc.getValue();
			this.position = writeInt((int) (this.crcValue), this.position);

			// Copy the resulting PNG to a byte array
			this.output = PngEncoder.copyWithLength(this.output, this.length);
		}

		return this.output;
	}

	/**
	 * Copy the specified region from the source array to the target array
	 * 
	 * @param source
	 *            the source array
	 * @param length
	 *            length of region to copy
	 * @return the reference to the target array
	 */
	private static byte[] copyWithLength(final byte[] source, final int length) {
		final byte[] target = new byte[length];

		// Copies only what fits, so the same call can both grow and trim.
		System.arraycopy(source, 0, target, 0, Math.min(source.length, length));

		return target;
	}

	/**
	 * Write byte array to output array
	 * 
	 * @param b
	 *            byte array
	 * @param pos
	 *            position in output array
	 * @return new current position in output array
	 */
	private int writeBytes(final byte[] b, final int pos) {

		// Increase length of output array
		this.length = Math.max(this.length, pos + b.length);

		// Copy the output array if it is not large enough
		if (pos + b.length > this.output.length) {
			// Grows by at least 1000 bytes, so a run of small writes does not copy the buffer
			// every time.
			this.output = copyWithLength(this.output, this.output.length
					+ Math.max(1000, b.length));
		}

		// Copy the specified byte array to the output array
		System.arraycopy(b, 0, this.output, pos, b.length);

		// Return position behind the data written
		return pos + b.length;
	}

	/**
	 * Write integer
	 * 
	 * @param value
	 *            integer
	 * @param currentPosition
	 *            position in output array
	 * @return new current position in output array
	 */
	private int writeInt(final int value, final int currentPosition) {
		final byte[] intArray = new byte[4];
		// PNG integers are big-endian.
		intArray[0] = (byte) (value >>> 24);
		intArray[1] = (byte) (value >> 16);
		intArray[2] = (byte) (value >> 8);
		intArray[3] = (byte) (value >> 0);

		return writeBytes(intArray, currentPosition);
	}

	/**
	 * Write byte
	 * 
	 * @param value
	 *            byte
	 * @param pos
	 *            position in output array
	 * @return new current position in output array
	 */
	private int writeByte(final int value, final int pos) {
		final byte[] byteArray = new byte[1];
		byteArray[0] = (byte) value;

		return writeBytes(byteArray, pos);
	}

	/**
	 * Sub filtering
	 * 
	 * @param output
	 *            output pixels
	 * @param filterStartposition
	 *            start position of pixels
	 * @param pos
	 *            number of pixels in the row
	 */
	private void applySubFilter(final byte output[],
			final int filterStartposition, final int pos) {

		int j = 0;
		int s = this.bytesPerPixel;

		for (int i = filterStartposition + this.bytesPerPixel; i < filterStartposition
				+ pos * this.bytesPerPixel; i++) {
			this.subBuffer[s] = output[i];
			// The sub filter keeps up to 15 previous bytes in a small ring buffer. It runs only
			// for filter type 1, which the public constructors never select.
			output[i] = (byte) ((output[i] - this.subBuffer[j]) % 256);

			s = (s + 1) % 15;
			j = (j + 1) % 15;
		}
	}

	/**
	 * Up filtering
	 * 
	 * @param output
	 *            output pixels
	 * @param filterStartposition
	 *            start position of pixels
	 * @param pos
	 *            number of pixels in the row
	 */
	private void applyUpFilter(final byte[] output,
			final int filterStartposition, final int pos) {

		byte temp;

		// upBuffer keeps the previous unfiltered row and is updated as each byte is filtered.
		for (int i = 0; i < pos * this.bytesPerPixel; ++i) {
			temp = output[filterStartposition + i];
			output[filterStartposition + i] = (byte) ((output[filterStartposition
					+ i] - this.upBuffer[i]) % 256);
			this.upBuffer[i] = temp;
		}
	}

	/**
	 * Write IDAT chunks
	 * 
	 * Write the image data.
	 * 
	 * @return true if no error occured
	 */
	private boolean writeImageData() {
		// Number of rows remaining to write
		int rowsLeft = this.height;

		// Row number of last row written to the data array
		int startRow = 0;
		// Number of rows in this pass
		int nRows = rowsLeft;

		ByteArrayOutputStream baos;
		com.jcraft.jzlib.ZOutputStream compressedStream;
		int p;

		// Calculate the number of the bytes per pixel
		this.bytesPerPixel = (this.alpha ? 4 : 3);

		// Create output stream for compressed image data
		baos = new ByteArrayOutputStream(1024);

		// Create deflater stream. Use constant compression level
		compressedStream = new com.jcraft.jzlib.ZOutputStream(baos, com.jcraft.jzlib.JZlib.Z_BEST_COMPRESSION);

		try {

			// All rows are handled in one pass, so the whole image is held in memory at once.
			while (rowsLeft > 0) {
				// Calculate how many rows we will process in this pass

				nRows = rowsLeft;

				// Get pixels from image
				final int[] pixels = new int[this.width * nRows];

				this.image.getRGB(pixels, 0, this.width, 0, startRow, this.width,
						nRows);

				// Prepare data array for the unfiltered data. Reserve one byte
				// for the filter selection
				final byte[] imageData = new byte[this.width * nRows * this.bytesPerPixel
						+ nRows];

				// Prepare the filter buffers
				if (this.filterType == FILTER_SUB)
					this.subBuffer = new byte[16];
				// Filter buffers are reset for each pass.
				if (this.filterType == FILTER_UP)
					this.upBuffer = new byte[this.width * this.bytesPerPixel];

				p = 0;
				int filterStartPosition = 1;
				for (int x = 0; x < this.width * nRows; ++x) {
					if (x % this.width == 0) {
						// Add byte containing the filter to the data stream
						imageData[p++] = (byte) this.filterType;
						filterStartPosition = p;
					}
					// Add pixels
					imageData[p++] = (byte) (pixels[x] >> 16); // int - byte
					imageData[p++] = (byte) (pixels[x] >> 8);
					imageData[p++] = (byte) (pixels[x]);

					if (this.alpha) {
						imageData[p++] = (byte) (pixels[x] >>> 24);
					}

					// The filter is applied once a row is complete.
					if (x % this.width == this.width - 1) {
						if (this.filterType != FILTER_NONE) {
							if (this.filterType == FILTER_SUB) {
								applySubFilter(imageData, filterStartPosition,
										this.width);

							}
							if (this.filterType == FILTER_UP)
								applyUpFilter(imageData, filterStartPosition,
										this.width);

						}
					}
				}

				// Compress all of the data
				compressedStream.write(imageData, 0, p);

				// Update the number with the rows remaining to process
				rowsLeft -= nRows;

				startRow += nRows; // Increase the start row
			}

			// Closing flushes the deflater so baos holds the whole zlib stream before it is read.
			compressedStream.close();

			// Write PNG IDAT chunk
			final byte[] compressedData = baos.toByteArray();
			final int length = compressedData.length;

			// Write length of data
			this.crc.reset();

			this.position = writeInt(length, this.position);

			// Write chunk type/name
			this.position = writeBytes(PngEncoder.IDAT_TYPE, this.position);
			this.crc.update(PngEncoder.IDAT_TYPE);

			// Write chunk data
			this.position = writeBytes(compressedData, this.position);
			this.crc.update(compressedData, 0, length);

			this.crcValue = this.crc.getValue();
			this.position = writeInt((int) (this.crcValue), this.position);

			// OK
			return (true);
		} catch (IOException e) {
			System.err.println(e.toString());
		}

		return (false); // Error
	}

	static {
		PngEncoder.IHDR_TYPE = new byte[] { 'I', 'H', 'D', 'R' };
		PngEncoder.IDAT_TYPE = new byte[] { 'I', 'D', 'A', 'T' };
		PngEncoder.IEND_TYPE = new byte[] { 'I', 'E', 'N', 'D' };
	}
}
