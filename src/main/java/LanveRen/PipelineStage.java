package LanveRen;

/**
 * One stage that the requests of a connection pass through.
 */
abstract class PipelineStage
{
	/** The connection the stage's requests are made for. */
	protected Object connection;

	protected abstract void open() throws Exception;

	protected abstract Request process(Request request) throws Exception;

	protected abstract Request createRequest() throws Exception;
}
