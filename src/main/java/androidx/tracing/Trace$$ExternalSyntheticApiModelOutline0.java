/*
 * Static helpers that each wrap one Android or Java platform call: reading bytes from a
 * MediaParser input, casting to that input type, building a delegate-last class loader or a
 * file-system exception, and taking a media session service out of the foreground; two methods do
 * nothing.
 */
package androidx.tracing;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ int m(android.media.MediaParser.InputReader inputReader, byte[] bArr, int i, int i2) throws java.io.IOException {
        // Returns the count of bytes read into bArr from offset i, at most i2, or -1 at end of
        // input.
        return inputReader.read(bArr, i, i2);
    }

    public static /* synthetic */ android.media.MediaParser.InputReader m(Object obj) {
        // Throws ClassCastException when obj is not an InputReader.
        return (android.media.MediaParser.InputReader) obj;
    }

    public static /* synthetic */ dalvik.system.DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new dalvik.system.DelegateLastClassLoader(str, classLoader);
    }

    public static /* synthetic */ java.nio.file.FileSystemException m(String str) {
        return new java.nio.file.FileSystemException(str);
    }

    public static /* synthetic */ void m(androidx.media3.session.MediaSessionService mediaSessionService, int i) {
        // i is the flags value passed to stopForeground.
        mediaSessionService.stopForeground(i);
    }

    public static /* synthetic */ void m$1() {
    }
}
