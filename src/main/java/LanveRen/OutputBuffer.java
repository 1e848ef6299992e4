package LanveRen; /** Bytes written to memory. */ public class OutputBuffer extends java.io.ByteArrayOutputStream { }
