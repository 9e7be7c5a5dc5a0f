/*
 * Walks an enveloped-data file header by header through a RandomAccessFile, building an ASN1Node
 * tree of offsets without reading content bytes. It then keeps the recipient-info SET and the
 * encrypted-content SEQUENCE. parser must run before the getters, which return null until it
 * succeeds. parse is recursive and leaves the file pointer just past each TLV, which lets siblings
 * be read in turn.
 */
package cfca.asn1.parser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 数字信封文件的解析：经RandomAccessFile逐个读TLV的头部（定长及不定长编码），不读入内容，
 * 记下接收者信息（recipientInfos SET）及加密内容信息（EncryptedContentInfo SEQUENCE）两个节点
 */
public class EnvelopFileParser {

    private final File f;

    private ASN1Node receiver_node;

    private ASN1Node encrypted_node;

    public EnvelopFileParser(File f) {
        this.f = f;
    }

    /**
     * ContentInfo { contentType, [0] EnvelopedData { version, [0] originatorInfo, recipientInfos,
     * encryptedContentInfo, [1] unprotectedAttrs } }
     */
    public void parser() throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            ASN1Node root = parse(raf, raf.length());
            // Child 1 of ContentInfo is the [0] wrapper, whose first child is the EnvelopedData
            // SEQUENCE.
            ASN1Node enData = root.childNodes.get(1).childNodes.get(0);
            for (ASN1Node node : enData.childNodes) {
                // Only the first SET and the first SEQUENCE are kept; the version INTEGER and
                // context-tagged fields are passed over by their tags.
                if (node.tag == 0x31 && receiver_node == null) {
                    receiver_node = node;
                } else if (node.tag == 0x30 && encrypted_node == null) {
                    encrypted_node = node;
                }
            }
        }
        // Fewer than three children means the encrypted-content field is absent.
        if (receiver_node == null || encrypted_node == null || encrypted_node.childNodes.size() < 3) {
            throw new IOException("not an enveloped data file");
        }
    }

    /** 接收者信息节点（recipientInfos SET） */
    public ASN1Node getReceiver_node() {
        return receiver_node;
    }

    /** 加密内容信息节点（EncryptedContentInfo SEQUENCE） */
    public ASN1Node getEncrypted_node() {
        return encrypted_node;
    }

    /**
     * 读当前位置的TLV，构造类型递归读其子节点；返回时位置在TLV之后
     */
    private ASN1Node parse(RandomAccessFile raf, long limit) throws IOException {
        ASN1Node node = new ASN1Node(f);
        node.start = raf.getFilePointer();
        node.tag = raf.readUnsignedByte();
        if ((node.tag & 0x1f) == 0x1f) {
            // High tag numbers continue while bit 8 is set; only the first tag byte is kept in
            // tag.
            while ((raf.readUnsignedByte() & 0x80) != 0) {
                // 高标签号的后续字节
            }
        }
        long length = raf.readUnsignedByte();
        boolean indefinite = length == 0x80;
        // Long form: for example, 0x82 0x01 0x00 gives n = 2 and length 256; more than seven
        // length bytes cannot fit a signed long.
        if (length > 0x80) {
            int n = (int) length & 0x7f;
            if (n > 7) {
                throw new IOException("length too long");
            }
            length = 0;
            for (int i = 0; i < n; i++) {
                length = (length << 8) | raf.readUnsignedByte();
            }
        }
        node.valueStart = raf.getFilePointer();
        boolean constructed = (node.tag & 0x20) != 0;
        if (indefinite) {
            if (!constructed) {
                throw new IOException("indefinite length of a primitive");
            }
            // 子节点直到结束标记 00 00
            for (ASN1Node child = parse(raf, limit); child.tag != 0 || child.end != child.valueStart;
                    child = parse(raf, limit)) {
                node.childNodes.add(child);
            }
            node.end = raf.getFilePointer();
        } else {
            node.end = node.valueStart + length;
            if (node.end > limit) {
                throw new IOException("length beyond the end of the data");
            }
            while (constructed && raf.getFilePointer() < node.end) {
                node.childNodes.add(parse(raf, node.end));
            }
            // Seeking to end skips primitive contents and leaves the pointer ready for the next
            // sibling.
            raf.seek(node.end);
        }
        return node;
    }
}
