package channel;

import java.io.Serializable;
import java.util.HashMap;

/** Takes the outcome of one database operation. */
public interface ResultHandler {
    void error(String tableName, HashMap data);

    void success(Serializable code);
}
