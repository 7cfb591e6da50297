// Stand-in of the host platform's API: the workflow repository over the data center's rows.
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.DataCenter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.validation.ValidationError;

/**
 * Process designs (wf_model), deployed process definitions (wf_processdefinition, versioned by
 * key), their schemes (wf_processconfig_scheme), resources (wf_resource) and mobile bill summary
 * settings (wf_mbillsummary_cfg). Designs move as ".process" files (DeployModel), processes as
 * ".scheme" files (ExportScheme), both as DcxmlSerializer writes them. Imported rows get new ids
 * of the data center; references between them follow.
 */
public class RepositoryService {
    private static final String MODEL = "wf_model";
    private static final String PROCESS = "wf_processdefinition";
    private static final String SCHEME = "wf_processconfig_scheme";
    private static final String RESOURCE = "wf_resource";
    private static final String SUMMARY = "wf_mbillsummary_cfg";

    /** The design with its resource as a "&lt;key&gt;.process" file. */
    public DeployFile getDeployModel(Long modelId) {
        DynamicObject model = row(MODEL, modelId);
        DeployModel deployModel = new DeployModel();
        deployModel.getModels().add(model);
        addResource(deployModel.getDynamicObjectCollection("resources"), model.get("resourceid"));
        return new DeployFile(model.getString("key") + ".process", xml(DeployModel.getDCBinder(), deployModel));
    }

    /** Saves the designs; a design whose key exists here replaces that one only when isCover. */
    public void deployModel(DeployModel deployModel, boolean isCover, boolean isCoverSummaryCfg) {
        Map<String, Object> resources = saveNew(deployModel.getDynamicObjectCollection("resources"));
        for (DynamicObject model : deployModel.getModels()) {
            DynamicObject existing = byKey(MODEL, model.getString("key"));
            if (existing != null && !isCover) {
                throw new KDBizException(String.format("已存在编码为 %s 的流程设计。", model.getString("key")));
            }
            model.set("id", existing == null ? null : existing.getPkValue());
            model.set("resourceid", newId(resources, model.get("resourceid")));
            DataCenter.current().save(model);
        }
    }

    /** The process definition with its schemes, resources and bill summary settings as a "&lt;key&gt;.scheme" file. */
    public DeployFile getExportScheme(Long processDefinitionId) {
        DynamicObject process = row(PROCESS, processDefinitionId);
        ExportScheme scheme = new ExportScheme();
        scheme.getProcessDefinitions().add(process);
        List<DynamicObject> resources = scheme.getResources();
        addResource(resources, process.get("resourceid"));
        for (DynamicObject row : DataCenter.current().rows(SCHEME)) {
            if (String.valueOf(processDefinitionId).equals(row.getString("processdefinitionid"))) {
                scheme.getSchemes().add(row);
                addResource(resources, row.get("jsonresourceid"));
            }
        }
        String bill = process.getString("entrabill");
        for (DynamicObject row : DataCenter.current().rows(SUMMARY)) {
            Object entityId = row.get("billtype_id");
            DynamicObject entity = entityId == null ? null : DataCenter.current().find("bos_entityobject", entityId);
            if (entity != null && entity.getString("number").equals(bill)) {
                scheme.getMobileBillSummaryCfg().add(row);
            }
        }
        return new DeployFile(process.getString("key") + ".scheme", xml(ExportScheme.getDCBinder(), scheme));
    }

    /**
     * Imports each scheme file: its process definitions as new versions of their keys, their
     * schemes and resources, and its bill summary settings (one of an existing number only when
     * the parameter covers them). A file that fails, or whose bill is no form here, gives a
     * ValidationError.
     */
    public List<ValidationError> importSchemes(List<ImportSchemeParameter> parameters, String appId) {
        List<ValidationError> errors = new ArrayList<>();
        for (ImportSchemeParameter parameter : parameters) {
            if (parameter.getImportType() == ImportType.DONOTHING) {
                continue;
            }
            try {
                importScheme(parameter);
            } catch (RuntimeException e) {
                errors.add(new ValidationError(parameter.getNumber(), e.getMessage()));
            }
        }
        return errors;
    }

    private void importScheme(ImportSchemeParameter parameter) {
        DcxmlSerializer serializer = new DcxmlSerializer(ExportScheme.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
        ExportScheme scheme = (ExportScheme) serializer.deserializeFromString(parameter.getSchemeContent(), null);
        if (scheme == null) {
            throw new KDBizException("不是有效的流程方案文件。");
        }
        for (DynamicObject process : scheme.getProcessDefinitions()) {
            if (DataCenter.current().rows("bos_formmeta").stream()
                    .noneMatch(form -> form.getString("number").equals(process.getString("entrabill")))) {
                throw new KDBizException(String.format("单据 %s 不存在，不能导入。", process.getString("entrabill")));
            }
        }
        Map<String, Object> resources = saveNew(scheme.getResources());
        Map<String, Object> processes = new HashMap<>();
        for (DynamicObject process : scheme.getProcessDefinitions()) {
            Object oldId = process.getPkValue();
            int version = 0;
            for (DynamicObject row : DataCenter.current().rows(PROCESS)) {
                if (row.getString("key").equals(process.getString("key"))) {
                    version = Math.max(version, row.getInt("version"));
                }
            }
            process.set("id", null);
            process.set("version", version + 1);
            process.set("resourceid", newId(resources, process.get("resourceid")));
            DataCenter.current().save(process);
            processes.put(String.valueOf(oldId), process.getPkValue());
        }
        for (DynamicObject row : scheme.getSchemes()) {
            row.set("id", null);
            row.set("processdefinitionid", newId(processes, row.get("processdefinitionid")));
            row.set("jsonresourceid", newId(resources, row.get("jsonresourceid")));
            DataCenter.current().save(row);
        }
        for (DynamicObject cfg : scheme.getMobileBillSummaryCfg()) {
            DynamicObject existing = null;
            for (DynamicObject row : DataCenter.current().rows(SUMMARY)) {
                if (row.getString("number").equals(cfg.getString("number"))) {
                    existing = row;
                }
            }
            if (existing != null && !Boolean.TRUE.equals(parameter.getCoverSummaryCfg())) {
                continue;
            }
            cfg.set("id", existing == null ? null : existing.getPkValue());
            DataCenter.current().save(cfg);
        }
    }

    /** The process definition of the key with the highest version, null when there is none. */
    public ProcessDefinitionEntity getLatestProcessDefinitionByKey(String key) {
        DynamicObject latest = null;
        for (DynamicObject row : DataCenter.current().rows(PROCESS)) {
            if (row.getString("key").equals(key) && (latest == null || row.getInt("version") > latest.getInt("version"))) {
                latest = row;
            }
        }
        return latest == null ? null : new ProcessDefinitionEntity(latest.getLong("resourceid"));
    }

    /** The resource, null when there is none. */
    public ResourceEntity getResourceById(Long resourceId) {
        DynamicObject resource = resourceId == null ? null : DataCenter.current().find(RESOURCE, resourceId);
        if (resource == null) {
            return null;
        }
        String data = resource.getString("data");
        return new ResourceEntity(data == null || data.isEmpty() ? resource.getString("content") : data);
    }

    private static DynamicObject row(String entity, Object id) {
        DynamicObject row = id == null ? null : DataCenter.current().find(entity, id);
        if (row == null) {
            throw new KDBizException(String.format("%s 中没有 id 为 %s 的数据。", entity, id));
        }
        return row;
    }

    private static DynamicObject byKey(String entity, String key) {
        for (DynamicObject row : DataCenter.current().rows(entity)) {
            if (row.getString("key").equals(key)) {
                return row;
            }
        }
        return null;
    }

    private static void addResource(List<DynamicObject> resources, Object resourceId) {
        if (BasedataProp.isEmptyId(resourceId)) {
            return;
        }
        for (DynamicObject resource : resources) {
            if (resource.getPkValue().toString().equals(resourceId.toString())) {
                return;
            }
        }
        DynamicObject resource = DataCenter.current().find(RESOURCE, resourceId);
        if (resource != null) {
            resources.add(resource);
        }
    }

    /** Saves the rows under new ids; the new id of each old one. */
    private static Map<String, Object> saveNew(List<DynamicObject> rows) {
        Map<String, Object> ids = new HashMap<>();
        for (DynamicObject row : rows) {
            String oldId = String.valueOf(row.getPkValue());
            row.set("id", null);
            DataCenter.current().save(row);
            ids.put(oldId, row.getPkValue());
        }
        return ids;
    }

    private static Object newId(Map<String, Object> ids, Object oldId) {
        return BasedataProp.isEmptyId(oldId) ? oldId : ids.getOrDefault(oldId.toString(), oldId);
    }

    private static String xml(DynamicObjectSerializationBinder binder, DynamicObject bundle) {
        return new DcxmlSerializer(binder).serializeToString(bundle, null);
    }
}
