package merlin.data;

/**
 * A model object that hands the simulator a JSON object.
 */
public interface IGetJson
{
	String getJson();
}
