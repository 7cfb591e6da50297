// Stand-in of the host platform's API: the actions a view sends to the client.
package kd.bos.form;

import java.util.List;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);

    List<Object[]> getActions();
}
