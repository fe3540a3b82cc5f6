/*
 * Builds the workflow designer's domain model as JSON: node types scanned from the nodes package,
 * fire type codes, user input content types, and the lock status field key.
 */
package kd.bos.nocode.mservice.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.nocode.constant.WfConsts;

/**
 * 工作流设计器领域模型服务：无代码流程的节点类型及各自可设的属性、流程的触发方式、
 * 用户录入节点对字段的处理方式，以及单据上记录流程锁定状态的字段。
 */
public class NoCodeWfDesignerServiceImpl {

    public String getWfDomainModel() {
        Map<String, Object> model = new LinkedHashMap<>();
        List<Object> nodes = new ArrayList<>();
        // Every public, non-nested, non-interface class in the nodes package becomes a node type
        // with its setter-derived properties; no AbstractElement or abstract check is applied
        // here.
        NoCodeDesignMetadataServiceImpl.classes("kd.bos.nocode.ext.metadata.wf.nodes")
                .forEach(cls -> nodes.add(NoCodeDesignMetadataServiceImpl.typeOf(cls)));
        model.put("nodes", nodes);
        List<String> fireTypes = new ArrayList<>();
        // Fire types list each enum constant's code in declaration order, and user input types
        // list each constant's value.
        for (WfConsts.FireTypeEnum type : WfConsts.FireTypeEnum.values()) {
            fireTypes.add(type.getCode());
        }
        model.put("fireTypes", fireTypes);
        List<String> inputTypes = new ArrayList<>();
        for (WfConsts.UserInputContentType type : WfConsts.UserInputContentType.values()) {
            inputTypes.add(type.getValue());
        }
        model.put("userInputContentTypes", inputTypes);
        // The lock status field is a single key, not a list.
        model.put("lockStatusField", WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY);
        return JSON.toJSONString(model);
    }
}
