package adobe.sqlserver.util;

import java.util.ArrayList;

/**
 * An untyped list; callers cast what they get back.
 */
public class ObjectList extends ArrayList<Object>
{
}
