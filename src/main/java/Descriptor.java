/**
 * Abstract base exposing a name string and an integer kind.
 */
public abstract class Descriptor
{

	public abstract String getName();
	public abstract int getKind();

}

/* @ J2ME @ */
