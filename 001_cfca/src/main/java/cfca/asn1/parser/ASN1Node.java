/*
 * Records where one ASN.1 TLV sits in a file, as offsets plus child nodes, so that large encodings
 * can be located without being loaded; EnvelopFileParser fills these fields and readers seek by
 * them.
 */
package cfca.asn1.parser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件中的一个ASN.1 TLV：所在文件、偏移及子节点（构造类型）
 */
public class ASN1Node {

    /** 所在文件 */
    public File f;

    /** 子节点，原始类型为空 */
    public List<ASN1Node> childNodes = new ArrayList<ASN1Node>();

    /** 标签的首字节 */
    public int tag;

    /** T的起始偏移 */
    public long start;

    /** V的起始偏移 */
    public long valueStart;

    /** TLV之后的偏移（不定长编码含结束标记） */
    public long end;

    public ASN1Node(File f) {
        this.f = f;
    }

    /**
     * 整个TLV的字节
     */
    public byte[] getData() throws IOException {
        // Reopens the file on each call and reads the whole encoding into memory, tag and length
        // bytes included.
        byte[] data = new byte[(int) (end - start)];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(start);
            raf.readFully(data);
        }
        return data;
    }
}
