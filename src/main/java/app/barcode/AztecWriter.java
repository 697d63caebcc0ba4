/*
 * Turns a text string into an Aztec barcode bitmap through ZXing's Writer interface. Hints, if
 * given, pick the character set (ISO-8859-1 by default), the error-correction percentage (33) and
 * the layer count (0). encodeAztec converts the text to bytes and has Encoder.encode build the
 * symbol. renderMatrix then scales the symbol and centres it in a matrix of at least the requested
 * size.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import java.nio.charset.Charset;
import java.util.Map;

import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;

import com.google.zxing.common.BitMatrix;

/**
 * This object renders an Aztec code as a {@link BitMatrix}.
 */
public final class AztecWriter implements Writer {

  /**
   * default escape convention
   */
  private static final Charset LATIN1_CHARSET = Charset.forName("ISO-8859-1");

  private static BitMatrix encodeAztec(String contents,
                                      BarcodeFormat format,
                                      int width, int height,
                                      Charset charset,
                                      int eccPercent,
                                      int layers) {
    // The format is checked before any encoding work, so a wrong format fails with no partial
    // result.
    if (format != BarcodeFormat.AZTEC) {
      throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
    }

    // String.getBytes replaces characters the chosen charset cannot represent instead of raising
    // an error.
    byte[] byteArray = contents.getBytes(charset);
    AztecCode aztec = Encoder.encode(byteArray, eccPercent, layers);
    return renderMatrix(aztec, width, height);
  }
 
  private static BitMatrix renderMatrix(AztecCode aztec, int width, int height) {
    BitMatrix matrix = aztec.getMatrix();
    if (matrix == null) {
      throw new IllegalStateException();
    }

    int matrixWidth = matrix.getWidth();
    int matrixHeight = matrix.getHeight();
    // A request smaller than the symbol, such as 0x0, is widened to the symbol size, so multiple
    // is at least 1 and no module is clipped.
    int outputWidth = Math.max(width, matrixWidth);
    int outputHeight = Math.max(height, matrixHeight);

    // Each module becomes a square whose side is the largest whole factor that fits both axes. For
    // a 15x15 symbol in a 100x80 request, multiple is min(6, 5) = 5, leftPadding (100 - 75) / 2 =
    // 12 and topPadding (80 - 75) / 2 = 2, and any odd leftover pixel goes to the right or bottom.
    int multiple = Math.min(outputWidth / matrixWidth, outputHeight / matrixHeight);
    int leftPadding = (outputWidth - (matrixWidth * multiple)) / 2;
    int topPadding = (outputHeight - (matrixHeight * multiple)) / 2;

    BitMatrix output = new BitMatrix(outputWidth, outputHeight);

    for (int inputY = 0, outputY = topPadding; inputY < matrixHeight; inputY++, outputY += multiple) {
      // Write the contents of this row of the barcode
      for (int inputX = 0, outputX = leftPadding; inputX < matrixWidth; inputX++, outputX += multiple) {
        if (matrix.get(inputX, inputY)) {
          output.setRegion(outputX, outputY, multiple, multiple);
        }
      }
    }


    return output;
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
    return encode(contents, format, width, height, null);
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width,
                                int height, Map<EncodeHintType, ?> hints) {
    // Each hint is cast to the type read here, so CHARACTER_SET must be a String and the two
    // numeric hints must be Numbers, or a ClassCastException is thrown.
    String encoding = hints == null ? null : (String) hints.get(EncodeHintType.CHARACTER_SET);
    Number eccPercent = hints == null ? null : (Number) hints.get(EncodeHintType.ERROR_CORRECTION);
    Number layers = hints == null ? null : (Number) hints.get(EncodeHintType.AZTEC_LAYERS);
    return encodeAztec(contents, format, width, height,
                       encoding == null ? LATIN1_CHARSET : Charset.forName(encoding),
                       eccPercent == null ? 33 : eccPercent.intValue(),
                       layers == null ? 0 : layers.intValue());
  }

}
