// Stand-in for the data-source factory of an ICY (Shoutcast metadata) library that is not served
// here. Built on ExoPlayer's DefaultHttpDataSource and IcyDecoder: it asks for Icy-MetaData, reads
// icy-metaint, takes the metadata blocks out of the audio bytes and hands each StreamTitle to the
// metadata listener. It hides icy-metaint from ExoPlayer, which would otherwise strip the blocks again.
package a.a.a.a;

import a.a.a.a.a_2.c;
import a.a.a.a.a_2.d;
import a.a.a.a.a_2.e;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataInputBuffer;
import com.google.android.exoplayer2.metadata.icy.IcyDecoder;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class b implements DataSource.Factory {
    private static final String METAINT = "icy-metaint";

    private final String userAgent;
    private e metadataListener;

    b(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        DefaultHttpDataSource http = new DefaultHttpDataSource.Factory().setUserAgent(userAgent).createDataSource();
        http.setRequestProperty("Icy-MetaData", "1");
        return new IcyDataSource(http);
    }

    /** Builder; the factory is its field a. */
    public static final class a_2 {
        public final b a;

        public a_2(String userAgent) {
            a = new b(userAgent);
        }

        public a_2 a(c headersListener) {
            return this;
        }

        public a_2 a(e metadataListener) {
            a.metadataListener = metadataListener;
            return this;
        }
    }

    private final class IcyDataSource implements DataSource {
        private final DefaultHttpDataSource upstream;
        private int metaInt;
        private int bytesUntilMetadata;

        IcyDataSource(DefaultHttpDataSource upstream) {
            this.upstream = upstream;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            upstream.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            long length = upstream.open(dataSpec);
            List<String> interval = upstream.getResponseHeaders().get(METAINT);
            metaInt = interval == null ? 0 : Integer.parseInt(interval.get(0).trim());
            bytesUntilMetadata = metaInt;
            return metaInt > 0 ? C.LENGTH_UNSET : length;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (metaInt == 0) {
                return upstream.read(buffer, offset, length);
            }
            if (bytesUntilMetadata == 0) {
                readMetadata();
                bytesUntilMetadata = metaInt;
            }
            int read = upstream.read(buffer, offset, Math.min(length, bytesUntilMetadata));
            if (read > 0) {
                bytesUntilMetadata -= read;
            }
            return read;
        }

        /** A block is one length byte (in 16-byte units), then that many bytes of text. */
        private void readMetadata() throws IOException {
            byte[] length = new byte[1];
            readFully(length);
            byte[] block = new byte[(length[0] & 0xFF) * 16];
            readFully(block);
            if (block.length == 0 || metadataListener == null) {
                return;
            }
            MetadataInputBuffer input = new MetadataInputBuffer();
            input.data = ByteBuffer.wrap(block);
            Metadata metadata = new IcyDecoder().decode(input);
            String title = metadata == null ? null : ((IcyInfo) metadata.get(0)).title;
            if (title != null) {
                metadataListener.a(new d(title));
            }
        }

        private void readFully(byte[] target) throws IOException {
            for (int done = 0; done < target.length; ) {
                int read = upstream.read(target, done, target.length - done);
                if (read == C.RESULT_END_OF_INPUT) {
                    throw new EOFException();
                }
                done += read;
            }
        }

        @Override
        public Uri getUri() {
            return upstream.getUri();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            Map<String, List<String>> headers = new HashMap<>(upstream.getResponseHeaders());
            headers.remove(METAINT);
            return headers;
        }

        @Override
        public void close() throws IOException {
            upstream.close();
        }
    }
}
