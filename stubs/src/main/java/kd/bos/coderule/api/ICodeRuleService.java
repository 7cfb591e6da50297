// Stand-in of the host platform's API: the code rule service (see CodeRuleServiceHelper).
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    String getNumber(String entityNumber, DynamicObject dataEntity, String mainOrgId);
}
