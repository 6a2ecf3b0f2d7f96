/*
 * Reads a whole GIF stream into memory and decodes every frame up front into full-size ARGB
 * bitmaps, painting each image over one running canvas. The frames are then played by posting a
 * Runnable that moves to the next frame after each frame's delay. setImpuntStream has to run
 * before playGif, which does nothing while no frames exist. stopRendering removes the pending
 * callback. The parser helpers share the gif array and the pos cursor, which only decodificar sets
 * up, so they can run only during a decode.
 */
package brilavan.proyectos.contumovviascar.Clases;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * View that decodes an animated GIF (GIF87a/89a, LZW) and plays its frames.
 */
public class GifDecoderView extends View {

    /**
     * Parallel lists: demoras at index i is how long frame i stays shown, in ms.
     */
    private final List<Bitmap> cuadros = new ArrayList<Bitmap>();
    private final List<Integer> demoras = new ArrayList<Integer>();
    private int anchoGif = 0;
    private int altoGif = 0;
    private int cuadroActual = 0;
    private boolean reproduciendo = false;
    private final Rect destino = new Rect();

    private final Runnable avanzar = new Runnable() {
        @Override
        public void run() {
            if (!reproduciendo || cuadros.isEmpty()) {
                return;
            }
            // Wraps to frame 0 after the last one, so playback loops until stopped. The delay
            // posted next is the one of the frame just made current.
            cuadroActual = (cuadroActual + 1) % cuadros.size();
            invalidate();
            postDelayed(this, demoras.get(cuadroActual));
        }
    };

    public GifDecoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImpuntStream(InputStream stream) {
        // Clearing first makes a new stream replace the old frames. If the read throws IOException
        // it is only printed, no frames remain, and playGif will then do nothing.
        cuadros.clear();
        demoras.clear();
        cuadroActual = 0;
        try {
            ByteArrayOutputStream datos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = stream.read(buf)) != -1) {
                datos.write(buf, 0, n);
            }
            stream.close();
            decodificar(datos.toByteArray());
        } catch (IOException e) {
            System.out.println("GifDecoderView: Error lectura -> " + e.getMessage());
        }
        // A new layout is needed because onMeasure takes its wanted size from the decoded GIF
        // dimensions.
        requestLayout();
        invalidate();
    }

    public void playGif() {
        // This guard stops a second call from starting a second chain of callbacks, which would
        // advance frames twice per delay.
        if (reproduciendo || cuadros.isEmpty()) {
            return;
        }
        reproduciendo = true;
        postDelayed(avanzar, demoras.get(cuadroActual));
    }

    public void stopRendering() {
        reproduciendo = false;
        // Clearing the flag also stops a run that is already executing from posting itself again.
        removeCallbacks(avanzar);
    }

    public boolean isPlaying() {
        return reproduciendo;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize takes the GIF's own pixel size unless the parent sets an exact size or a
        // smaller limit.
        setMeasuredDimension(resolveSize(anchoGif, widthMeasureSpec), resolveSize(altoGif, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cuadros.isEmpty()) {
            return;
        }
        // The frame is scaled to fit the view, centered and keeping its proportions.
        float escala = Math.min(getWidth() / (float) anchoGif, getHeight() / (float) altoGif);
        int w = (int) (anchoGif * escala);
        int h = (int) (altoGif * escala);
        destino.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        canvas.drawBitmap(cuadros.get(cuadroActual), null, destino, null);
    }

    private int pos = 0;
    private byte[] gif;

    private int leerByte() {
        // Masking turns the signed Java byte into 0..255.
        return gif[pos++] & 0xff;
    }

    private int leerCorto() {
        // Little-endian: the low byte comes first, e.g. bytes 0x40 0x01 give 320.
        return leerByte() | (leerByte() << 8);
    }

    private int[] leerTabla(int cantidad) {
        int[] tabla = new int[cantidad];
        for (int t = 0; t < cantidad; t++) {
            // Each entry is three bytes, red, green and blue, packed into an opaque ARGB int.
            tabla[t] = 0xff000000 | (leerByte() << 16) | (leerByte() << 8) | leerByte();
        }
        return tabla;
    }

    private void saltarBloques() {
        int n;
        // Each sub-block starts with its length; a zero length ends the chain.
        while ((n = leerByte()) > 0) {
            pos += n;
        }
    }

    private void decodificar(byte[] datos) {
        gif = datos;
        pos = 6; // "GIF89a"
        anchoGif = leerCorto();
        altoGif = leerCorto();
        int empaquetado = leerByte();
        pos += 2; // background and aspect ratio
        // Bit 7 of the packed byte marks a global color table with 2 << n entries for the low
        // three bits n, e.g. n = 7 gives 256 entries.
        int[] tablaGlobal = (empaquetado & 0x80) != 0 ? leerTabla(2 << (empaquetado & 7)) : null;
        // One canvas is shared by all frames: each image is painted over what earlier frames left,
        // so every stored bitmap is a complete picture. It starts as zeros, which is fully
        // transparent.
        int[] lienzo = new int[anchoGif * altoGif];
        // These defaults apply to an image with no graphic control block before it, and they are
        // restored after each image.
        int demora = 100;
        int disposicion = 0;
        int transparente = -1;

        while (pos < gif.length) {
            int bloque = leerByte();
            if (bloque == 0x21) { // extension
                int etiqueta = leerByte();
                if (etiqueta == 0xF9) { // graphic control
                    leerByte();
                    int emp = leerByte();
                    // Disposal is taken from bits 2–4: 2 clears the frame's area after it is
                    // stored, and 3 puts the canvas back as it was before the frame.
                    disposicion = (emp >> 2) & 7;
                    // The delay is given in hundredths of a second, with a floor of 20 ms; e.g. 5
                    // becomes 50 ms and 0 becomes 20 ms.
                    demora = Math.max(leerCorto() * 10, 20);
                    int indice = leerByte();
                    // -1 matches no color index, so every pixel of the image is painted.
                    transparente = (emp & 1) != 0 ? indice : -1;
                    leerByte();
                } else {
                    saltarBloques();
                }
            } else if (bloque == 0x2C) { // image
                int x = leerCorto();
                int y = leerCorto();
                int w = leerCorto();
                int h = leerCorto();
                int emp = leerByte();
                // A local table replaces the global one for this image only.
                int[] tabla = (emp & 0x80) != 0 ? leerTabla(2 << (emp & 7)) : tablaGlobal;
                byte[] indices = descomprimir(w * h);
                // Disposal 3 copies the canvas before painting so that it can be restored
                // afterwards.
                int[] anterior = disposicion == 3 ? lienzo.clone() : null;
                boolean entrelazado = (emp & 0x40) != 0;
                // Interlaced rows arrive in four passes (every 8th row from 0, every 8th from 4,
                // every 4th from 2, every 2nd from 1). With h = 10 the target rows are 0, 8, 4, 2,
                // 6, 1, 3, 5, 7, 9.
                int fila = 0;
                int paso = 8;
                int pasada = 0;
                for (int i = 0; i < h; i++) {
                    int filaReal = i;
                    if (entrelazado) {
                        filaReal = fila;
                        fila += paso;
                        while (fila >= h && pasada < 3) {
                            pasada++;
                            fila = new int[]{0, 4, 2, 1}[pasada];
                            paso = new int[]{8, 8, 4, 2}[pasada];
                        }
                    }
                    for (int j = 0; j < w; j++) {
                        int indice = indices[i * w + j] & 0xff;
                        int px = x + j;
                        int py = y + filaReal;
                        // Transparent pixels, pixels outside the screen and indices beyond the
                        // table leave the canvas value underneath untouched.
                        if (indice != transparente && px < anchoGif && py < altoGif && tabla != null && indice < tabla.length) {
                            lienzo[py * anchoGif + px] = tabla[indice];
                        }
                    }
                }
                // The bitmap is built from the canvas as it is now, so later changes to lienzo do
                // not touch frames already stored.
                cuadros.add(Bitmap.createBitmap(lienzo, anchoGif, altoGif, Bitmap.Config.ARGB_8888));
                demoras.add(demora);
                // Disposal runs after storing the frame, so it affects only the frames after it;
                // the cleared area is cut to the screen.
                if (disposicion == 2) {
                    for (int i = y; i < Math.min(y + h, altoGif); i++) {
                        for (int j = x; j < Math.min(x + w, anchoGif); j++) {
                            lienzo[i * anchoGif + j] = 0;
                        }
                    }
                } else if (anterior != null) {
                    lienzo = anterior;
                }
                demora = 100;
                disposicion = 0;
                transparente = -1;
            } else { // 0x3B trailer, or any other byte
                break;
            }
        }
        // The input array is released once all frames are built.
        gif = null;
    }

    /**
     * Decompresses the LZW data of an image (in sub-blocks) into color indices.
     */
    private byte[] descomprimir(int total) {
        // The minimum code size n sets the clear code to 2^n and the end code to 2^n + 1. Codes
        // start one bit wider; e.g. n = 2 gives clear 4, end 5, first free entry 6 and 3-bit
        // codes.
        int tamMinimo = leerByte();
        int limpiar = 1 << tamMinimo;
        int fin = limpiar + 1;
        int tamCodigo = tamMinimo + 1;
        int siguiente = limpiar + 2;
        // The dictionary has up to 4096 entries, each stored as a prefix code plus a last byte.
        // Entries below the clear code are single bytes. pila collects one string's bytes in
        // reverse order.
        short[] prefijo = new short[4096];
        byte[] sufijo = new byte[4096];
        byte[] pila = new byte[4097];
        for (int t = 0; t < limpiar; t++) {
            sufijo[t] = (byte) t;
        }
        byte[] salida = new byte[total];
        int n = 0;
        int anterior = -1;
        int primero = 0;
        // Bit buffer: codes are packed low bit first and can cross byte and sub-block boundaries.
        int acumulado = 0;
        int bits = 0;
        // Bytes left in the current sub-block. When it is used up, the next byte read is the
        // following sub-block's length.
        int restantes = leerByte();

        while (n < total) {
            while (bits < tamCodigo && restantes > 0) {
                acumulado |= leerByte() << bits;
                bits += 8;
                if (--restantes == 0) {
                    restantes = leerByte();
                }
            }
            // Running out of data before a full code ends decoding; the pixels not yet written
            // stay at index 0.
            if (bits < tamCodigo) {
                break;
            }
            int codigo = acumulado & ((1 << tamCodigo) - 1);
            acumulado >>= tamCodigo;
            bits -= tamCodigo;

            // The clear code resets the code width and the next free entry; the code after it is
            // output directly.
            if (codigo == limpiar) {
                tamCodigo = tamMinimo + 1;
                siguiente = limpiar + 2;
                anterior = -1;
                continue;
            }
            if (codigo == fin) {
                break;
            }
            if (anterior == -1) {
                salida[n++] = sufijo[codigo];
                anterior = primero = codigo;
                continue;
            }
            int entrada = codigo;
            int sp = 0;
            // A code not yet in the table stands for the previous string plus that string's own
            // first byte. That byte is pushed now, and the previous code is expanded after it.
            if (codigo >= siguiente) {
                pila[sp++] = (byte) primero;
                codigo = anterior;
            }
            while (codigo >= limpiar) {
                pila[sp++] = sufijo[codigo];
                codigo = prefijo[codigo];
            }
            primero = sufijo[codigo] & 0xff;
            pila[sp++] = (byte) primero;
            // The new entry is the previous string plus the first byte of the current one. Once
            // 4096 entries exist, nothing more is added and the width stays at 12 bits.
            if (siguiente < 4096) {
                prefijo[siguiente] = (short) anterior;
                sufijo[siguiente] = (byte) primero;
                siguiente++;
                // E.g. with 3-bit codes, adding entry 7 makes the next free code 8, so codes
                // become 4 bits wide.
                if (siguiente == (1 << tamCodigo) && tamCodigo < 12) {
                    tamCodigo++;
                }
            }
            anterior = entrada;
            // Pops the string in forward order, stopping at total so extra data never overflows
            // salida.
            while (sp > 0 && n < total) {
                salida[n++] = pila[--sp];
            }
        }
        // Skips what is left of the image sub-blocks.
        if (restantes > 0) {
            pos += restantes;
            saltarBloques();
        }
        return salida;
    }
}
