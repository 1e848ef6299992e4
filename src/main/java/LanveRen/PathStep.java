package LanveRen;

/**
 * The steps of a path such as "data[0]/owner/id", taken one at a time: getName is the current
 * step and hasNext moves to the next one, reporting whether there is one.
 */
public class PathStep
{
	private final String[] steps;
	private int position;

	public PathStep(String path) {
		this.steps = path.split("/");
	}

	public String getName() {
		return steps[position];
	}

	public boolean hasNext() {
		return ++position < steps.length;
	}
}
