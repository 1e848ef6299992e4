/*
 * A pipeline stage whose open does nothing and whose process returns each request unchanged.
 * createRequest builds a request from the connection with a null second argument and flags 0.
 */
package LanveRen;

/**
 * Pass-through stage: returns requests 'as is'.
 */
class DefaultPipelineStage extends PipelineStage {
    @Override
    protected void open()
                throws Exception {}

    @Override
    protected Request process(Request request)
                throws Exception {
        return request;
    }

    @Override
    protected Request createRequest()
                throws Exception {
        return new RequestBuilder(connection, null).setFlags(0).build();
    }
}
