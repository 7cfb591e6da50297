// Stand-in of the host platform's API: the host's code rule service.
package kd.bos.coderule.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CodeRuleServiceImpl implements ICodeRuleService {
    @Override
    public String getNumber(String entityNumber, DynamicObject dataEntity, String mainOrgId) {
        return CodeRuleServiceHelper.getNumber(entityNumber, dataEntity, mainOrgId);
    }
}
