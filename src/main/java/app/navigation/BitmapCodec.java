/*
 * Reads image files downscaled to a fixed pixel budget and writes bitmaps as uncompressed 24-bit
 * BMP files. decodeScaled first reads only the image bounds, picks a sample size from them, then
 * decodes and rescales. saveAsBmp copies the pixels into one buffer that holds a 54-byte header
 * followed by bottom-up rows padded to 4 bytes, and writes that buffer in a single call. The
 * private helpers encode pixels and integers low byte first for that buffer.
 */
package app.navigation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class BitmapCodec
{
    /**
     * BMP rows must start on a multiple of this many bytes.
     */
    private final int alignment = 4;		// データブロックの境界値[byte]
    private final int bytesPerPixel = 3;	// 1ピクセルあたりの表現に必要なバイト数
    public static Bitmap decodeScaled(File file) {
        /*
		リサイズしたイメージを読み込む
		はじめに画像のサイズを取得し、わかった画像のサイズからサンプルサイズを決定する
		 */
        try {
            // This is compared against width times height, so the budget counts pixels, not bytes:
            // 1572864 of them.
            final double MAX_BYTES = 1.5 * 1024 * 1024;
            InputStream in = new FileInputStream(file);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(in, null, opt);
            in.close();

            int sampleSize = 1;
            double bytes;
            double decWidth;
            double decHeight;

            // Raises the sample size one step at a time until the sampled area fits. For example,
            // 4000x3000 gives 3000000 at size 2 and 1333333 at size 3, so the loop stops at 3.
            while (true) // サンプルサイズを上げていく
            {
                bytes = (opt.outWidth * opt.outHeight) * (1.0 / Math.pow(sampleSize, 2));
                if (bytes > MAX_BYTES)
                    ++sampleSize;
                else
                    break;
            }

            /*画像を読み込む */
            in = new FileInputStream(file);
            Bitmap bitmap;
            // A size above 1 means the image did not fit. The code steps back one size so the
            // decode lands above the budget, then scales the result down to the budget exactly;
            // the 4000x3000 case decodes with 2.
            if (sampleSize > 1) //通常のサンプリングを実行
            {
                /*
				最大バイト数内に収まらなかった場合は
				読み込んだ画像の縦横比はかえずに縮小する
				 */
                --sampleSize;
                opt = new BitmapFactory.Options();
                opt.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeStream(in, null, opt);
                if (null != bitmap) {
                    final int fixedBitmapHeight = bitmap.getHeight();
                    final int fixedBitmapWidth = bitmap.getWidth();
                    final double ratio = fixedBitmapWidth / (double) fixedBitmapHeight;
                    // Solves width times height equal to MAX_BYTES while keeping the decoded
                    // aspect ratio. A 2000x1500 decode gives a height of about 1086 and a width of
                    // about 1448.
                    decHeight = Math.sqrt(MAX_BYTES / ratio);
                    decWidth = decHeight / fixedBitmapHeight * fixedBitmapWidth;
                    Bitmap orig = bitmap;
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int)decWidth, (int)decHeight, false);
                    orig.recycle();
                }
                System.gc();
            }
            else
            {
                // Reached when the full image already fits the budget.
                bitmap = BitmapFactory.decodeStream(in);
            }
            in.close();
            return bitmap;
        }
        catch (IOException ex) {
            // 読み込みに失敗した場合はnullを返す
        }
        // Reached when opening, reading or closing either stream throws.
        return null;
    }

    /**
     * 入力で指定された画像をビットマップファイルで保存する
     * @param bitmap 保存対象のBitmapイメージ
     * @param dstPathName 保存先のファイルパス
     * @return 成否（true：成功、false：失敗）
     */
    public boolean saveAsBmp(Bitmap bitmap, String dstPathName) {
        if (null == bitmap)
            return false;
        if (null == dstPathName)
            return false;

        // A 14-byte file header plus a 40-byte info header.
        final int reserve = 54;	// Bitmapヘッダ分に必要な領域数
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // Since 3 and 4 share no factor, a row of width*3 bytes needs padding exactly when width
        // is not a multiple of 4.
        final boolean isTransIt = this.needsPadding(width);
        byte[] transit = null;				// アライン調整用に必要なデータ
        int adviceSize = 0;					// アライン調整用に必要なサイズ
        final int actualSize = width * height;	// ディスプレイ領域
        ByteBuffer binary = null;

        if (isTransIt) {
            final int remain = ((width * this.bytesPerPixel) % this.alignment);
            // For example, width 5 gives 15 row bytes with 3 left over, so 1 padding byte makes
            // 16.
            adviceSize = (this.alignment - remain);
            transit = new byte[adviceSize];
            for (int i = 0; i < adviceSize; ++i) {
                transit[i] = (byte) 0xFF;
            }
        }

        // Width 5 and height 2 give 30 pixel bytes plus 2 padding bytes, so dataSize is 32 and
        // length is 86.
        final int dataSize = (actualSize * this.bytesPerPixel) + (adviceSize * height);
        final int length = reserve + dataSize;
        int[] pixels = new int[width * height];

        /*--- ピクセル情報の抽出、配列への格納 ---*/
        bitmap.getPixels(pixels, 0, width/*stride*/, 0, 0, width, height);
		/*
			バイトデータの構造（フォーマット）に従って、バッファに設定する
		*/
        binary = ByteBuffer.allocate(length);
        try
        {
			/*
				ヘッダの出力
			 */
            binary.put((byte)66);			// ここで BM をセットする
            binary.put((byte)77);
            // File size, offsets and sizes are written least significant byte first by intToBytes.
            binary.put(this.intToBytes(length));		// ファイルサイズ
            binary.put(this.shortToBytes((short)0));	// 予約済み領域
            binary.put(this.shortToBytes((short)0));	//  同上
            binary.put(this.intToBytes(reserve));	// データブロック開始位置オフセットアドレス
            binary.put(this.intToBytes(40));		// ビットマップ情報ヘッダの長さ
            binary.put(this.intToBytes(width));		// イメージの幅
            // A positive height marks the rows as stored bottom-up, and the loop below writes them
            // in that order.
            binary.put(this.intToBytes(height));	// イメージの高さ
            binary.put(this.shortToBytes((short)1));	// === フィールド属性 ===
            binary.put(this.shortToBytes((short)24));	// フィールドの色数
            binary.put(this.intToBytes(0));			// 圧縮形式
            binary.put(this.intToBytes(dataSize));	// データブロックの長さ(byte単位)
            binary.put(this.intToBytes(0));			// X軸方向の表示密度を示す
            binary.put(this.intToBytes(0));			// Y軸方向の表示密度を示す
            binary.put(this.intToBytes(0));			// オプション : 使用色数（フィールド属性から算出可能）
            binary.put(this.intToBytes(0));			// オプション : 表示に重要と見なされる色数
            /*
				イメージデータを下位詰めで格納する
			 */
            for (int dest = height; dest > 0; --dest) {
                // Walks the source rows from last to first; row dest-1 spans indices
                // (dest-1)*width up to dest*width.
                int srcEnd = dest * width;
                int srcBegin = (dest - 1) * width;
                for (int src = srcBegin; src < srcEnd; ++src) {
                    binary.put(this.pixelBytes(pixels[src]));/*BMP用エンコードしたバイナリをセット*/
                    // if necessary: padding bytes at the end of each row.
                    if (isTransIt && (this.isRowEnd(width, src))) {
                        // Padding follows the final pixel of each row, which isRowEnd detects from
                        // the absolute pixel index.
                        binary.put(transit);
                    }
                }
            }
			/*
				ファイル出力する 
			 */
            FileOutputStream stream = new FileOutputStream (dstPathName);
            // The whole file is assembled in memory first, then written in one call.
            stream.write (binary.array());
            stream.close ();

            return true;
        }
        catch(IOException ex)
        {
            ex.printStackTrace ();
        }
        return false;
    }
    /**
     * アライン値から余剰がでる場合はtrue
     * @param width
     * @return true or false
     */
    private boolean needsPadding(int width) {
        int modulo = width % this.alignment;
        if (modulo > 0) {
            return true;
        }
        return false;
    }
    /**
     * 引数の行位置が行終端に存在する場合はtrue
     * @param width
     * @param offset
     * @return
     */
    private boolean isRowEnd(int width, int offset) {
        // Pixel indices are row-major, so the last index of every row is one less than a multiple
        // of width.
        if ((offset + 1) % width == 0) {
            return true;
        }
        return false;
    }
    /**
     * 入力で指定された1ピクセル情報を指定バイト数のバイナリで符号化する
     * @param value ピクセルのカラー情報
     * @return バイナリデータ
     */
    private byte[] pixelBytes(int value) throws IOException {
        byte[] retval = new byte[bytesPerPixel];
        byte r, g, b;
        // Takes the lowest byte first, so an ARGB int yields blue, green and red in that order,
        // which is the order BMP stores. Alpha is dropped.
        r = (byte)(value & 0x000000ff);
        value >>= 8;
        g = (byte)(value & 0x000000ff);
        value >>= 8;
        b = (byte)(value & 0x000000ff);
        retval[0] = r;
        retval[1] = g;
        retval[2] = b;

        return retval;
    }
    /**
     * 数値をint型の値としてバイナリで符号化する（Little Endian）
     * [Note] 内部ロジック：
     * 		整数値をそのまま/256を繰り返す
     * @param value 整数値
     * @return バイナリデータ
     */
    private byte[] intToBytes(int value) throws IOException {
        byte[] retval = new byte[4];
        byte b0, b1, b2, b3;
        // Least significant byte first; for example, 86 becomes the bytes 0x56, 0, 0, 0.
        b0 = (byte)(value & 0x000000ff);
        value >>= 8;
        b1 = (byte)(value & 0x000000ff);
        value >>= 8;
        b2 = (byte)(value & 0x000000ff);
        value >>= 8;
        b3 = (byte)(value & 0x000000ff);
        retval[0] = b0;
        retval[1] = b1;
        retval[2] = b2;
        retval[3] = b3;
        return retval;
    }
    /**
     * 数値をshort型の値としてバイナリで符号化する（Little Endian）
     * [Note] 内部ロジック：
     * 		整数値を/256を繰り返す
     * @param value int型の値
     * @return バイナリデータ
     */
    private byte[] shortToBytes(short value) throws IOException {
        byte[] retval = new byte[2];
        byte b0, b1;
        // Low byte first. The shift sign-extends negative values, but the mask keeps only 8 bits.
        b0 = (byte)(value & 0x000000ff);
        value >>= 8;
        b1 = (byte)(value & 0x000000ff);		// バイトオーダ：Little
        retval[0] = b0;
        retval[1] = b1;
        return retval;
    }
}
