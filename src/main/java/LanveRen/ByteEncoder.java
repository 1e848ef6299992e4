package LanveRen;

/**
 * Cette classe assemble les trois sous codeurs en Header, Body & Trailer....à utiliser pour l'encodage des données.
 */
class ByteEncoder extends AbstractEncoder {



    HeaderEncoder header = new HeaderEncoder();
    BodyEncoder body = new BodyEncoder();
    TrailerEncoder trailer = new TrailerEncoder();
    private boolean started = false;



    public ByteEncoder() {
        // The same value is used to pad output and is checked in checkFirstByte to turn on the
        // trailer.
        padByte = 48;   // inherited from AbstractEncoder
    }




    /**
     * Header, body and an optional trailer go into a scratch buffer, which is padded and then
     * appended to o all at once.
     */
    @Override
    public void write(OutputBuffer o) throws CryptoException {
        OutputBuffer buffer = new OutputBuffer();

        header.write(buffer);
        body.write(buffer);
        
        if(trailer.isEnabled()) {
        	trailer.write(buffer);
        }

        buffer.pad(padByte);

        o.append(buffer.toByteArray());
    }




    /**
     * Returns early while the header, body or trailer is incomplete, so a later call can resume at that
     * offset. The trailer decision is made once, on the first byte after the body.
     */
    @Override
    protected int readFields(byte[] bytes, int offset) {
        offset = header.read(bytes, offset);
        if (!header.complete)
            return offset;

        offset = body.read(bytes, offset);
        if (!body.complete)
            return offset;

        if (!started) {
            if(offset >= bytes.length) 
            	return offset;
            
            checkFirstByte(bytes, offset);
        }

        if(trailer.isEnabled()) {
        	offset = trailer.read(bytes, offset);
        	if (!trailer.complete)
        		return offset;
        }

        return finishRead(bytes, offset);
    }


    /**
     * Setting started means only the first byte read ever decides the trailer.
     */
    private void checkFirstByte(byte[] bytes, int offset) {
    	if(byteAt(bytes, offset) == 48) {
    		trailer.setEnabled(true);
    	}
    	started = true;
    }
}
