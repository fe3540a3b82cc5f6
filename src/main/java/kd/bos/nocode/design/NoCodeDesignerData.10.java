package kd.bos.nocode.design;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.nocode.ext.metadata.entity.NoCodeBillEntity;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreateDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreatorField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateRangeField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifierField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifyDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;
import kd.bos.nocode.ext.metadata.form.control.NoCodeFieldAp;
import kd.bos.nocode.internalapi.AppMenuService;
import kd.bos.nocode.utils.FormMetaUtil;

/**
 * Edits the design-time metadata of a no-code form. Each public method loads the whole form in the
 * request language, changes its item lists and saves it back. It returns null on success,
 * otherwise the joined error texts.
 */
public class NoCodeDesignerData {

	private static final Log log = LogFactory.getLog(NoCodeDesignerData.class);

	/**
	 * 在单据模型字段末尾新增字段
	 * 
	 * @param fields key-entityField,value-formField
	 */
	public String addFields2Root(String formId, Map<Field<?>, FieldAp> fields) {
		return addFields2Root(formId, fields, AddFieldToRootModeEnum.APPEND);
	}

	/**
	 * 在单据模型字段开始增加字段
	 */
	public String addFields2RootPrepend(String formId, Map<Field<?>, FieldAp> fields) {
		return addFields2Root(formId, fields, AddFieldToRootModeEnum.PREPEND);
	}

	/**
	 * Each incoming field and its control get one shared id, a new Uuid16 when the field's id is
	 * blank, and the root entity as parent.
	 */
	private String addFields2Root(String formId, Map<Field<?>, FieldAp> fields, AddFieldToRootModeEnum addFieldToRootModeEnum) {
		//加载设计态的插件元数据,需要的属性是item
		String modelType = "NoCodeModel";
		String localeId = RequestContext.get().getLang().toString();
		Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(formId, localeId);
		FormMetadata formMeta = (FormMetadata) convertTo(designerMetadata, modelType);
		EntityMetadata entityMetadata = formMeta.getEntityMetadata();
		String rootId = entityMetadata.getRootEntity().getId();

		int newFieldNum = fields.size();
		List<Field<?>> newFields = new ArrayList<>(newFieldNum);
		List<FieldAp> newFieldAps = new ArrayList<>(newFieldNum);
		for (Map.Entry<Field<?>, FieldAp> entry : fields.entrySet()) {
			Field<?> field = entry.getKey();
			FieldAp fieldAp = entry.getValue();
			String fieldId = field.getId();
			if (StringUtils.isBlank(fieldId)) {
				fieldId = Uuid16.create().toString();
			}
			field.setId(fieldId);
			field.setParentId(rootId);
			newFields.add(field);
			//并且将字段属性和form绑定
			fieldAp.setId(fieldId);
			fieldAp.setField(field);
			fieldAp.setFieldId(fieldId);
			fieldAp.setParentId(rootId);
			newFieldAps.add(fieldAp);
		}
		// The mode's consumers decide where the new fields and controls are placed in the two
		// lists.
		addFieldToRootModeEnum.getEntityMetaItemsConsumer().accept(entityMetadata.getItems(), newFields);
		addFieldToRootModeEnum.getFormMetaConsumer().accept(formMeta.getItems(), newFieldAps);

		Map<String, Object> content = formMeta.buildDesignMeta(localeId);
		Map<String, Object> result = save(content);
		// If the result holds no "success" entry, this unboxing throws NullPointerException.
		boolean success = (boolean) result.get("success");
		if (!success) {
			List<ErrorInfo> errorList = (List<ErrorInfo>) result.get("errors");
			return buildErrMsg(errorList);
		}
		return null;
	}

	/**
	 * 删除作废字段并新增字段
	 * @param formId
	 * @param fields key-entityField,value-formField
	 * @return msg
	 */
	public String deleteAndAddFields2Root(String formId, Map<Field<?>, FieldAp> fields) {
		//加载设计态的插件元数据,需要的属性是item
		String modelType = "NoCodeModel";
		String localeId = RequestContext.get().getLang().toString();

		Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(formId, localeId);
		FormMetadata formMeta = (FormMetadata) convertTo(designerMetadata, modelType);
		EntityMetadata entityMetadata = formMeta.getEntityMetadata();


		List<EntityItem<?>> items = entityMetadata.getItems();
		// Collectors.toMap throws IllegalStateException when two items share a key, so loaded
		// metadata with duplicate keys fails before anything is changed.
		Map<String, EntityItem<?>> key2Item = items.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));

		List<ControlAp<?>> controlAps = formMeta.getItems();
		Map<String, ControlAp<?>> key2Ap = controlAps.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));

		String rootId = entityMetadata.getRootEntity().getId();

		//先删除一部分字段
		for (Map.Entry<String, EntityItem<?>> entry : key2Item.entrySet()) {
			EntityItem<?> entityItem = entry.getValue();
			if (!(entityItem instanceof NoCodeCreateDateField)
					&& !(entityItem instanceof NoCodeCreatorField)
					&& !(entityItem instanceof NoCodeModifyDateField)
					&& !(entityItem instanceof NoCodeModifierField)
					&& !(entityItem instanceof NoCodeBillEntity)
			)
			{
				ControlAp<?> controlAp = key2Ap.get(entry.getKey());
				items.remove(entityItem);
				controlAps.remove(controlAp);
			}
		}

		// A key that was not there before is added as new. An existing key is replaced by the
		// incoming field only when the field names match; otherwise the old item and control
		// removed above are put back. Either way, re-added entries go after the kept system items.
		for (Map.Entry<Field<?>, FieldAp> entry : fields.entrySet()) {
			Field<?> field = entry.getKey();
			FieldAp fieldAp = entry.getValue();
			EntityItem<?> entityItem = key2Item.get(field.getKey());
			ControlAp<?> controlAp = key2Ap.get(fieldAp.getKey());
			String fieldId = field.getId();
			if (StringUtils.isBlank(fieldId)) {
				fieldId = Uuid16.create().toString();
			}
			field.setId(fieldId);
			field.setParentId(rootId);
			//并且将字段属性和form绑定
			fieldAp.setId(fieldId);
			fieldAp.setField(field);
			fieldAp.setFieldId(fieldId);
			fieldAp.setParentId(rootId);

			if (Objects.isNull(entityItem)) {
				items.add(field);
				controlAps.add(fieldAp);

			} else {
				String fieldName = field.getFieldName();
				String oldFieldName = ((Field<?>) entityItem).getFieldName();
				// For date-range fields, the start-date field name is compared instead of the
				// field name.
				if (field instanceof NoCodeDateRangeField) {
					NoCodeDateRangeField rangeField = (NoCodeDateRangeField) field;
					fieldName = rangeField.getStartDateFieldName();
					NoCodeDateRangeField oldRangeField = (NoCodeDateRangeField) entityItem;
					oldFieldName = oldRangeField.getStartDateFieldName();
				}
				if (!StringUtils.isBlank(fieldName) && fieldName.equals(oldFieldName)) {
					//判断字段名是否为空
				if (StringUtils.isBlank(oldFieldName)) {
					throw new KDBizException("字段名不能为空");
				}
					//字段名相同的，使用新字段
					items.add(field);
					controlAps.add(fieldAp);
				} else {
					items.add(entityItem);
					controlAps.add(controlAp);
				}
			}
		}

		Map<String, Object> content = formMeta.buildDesignMeta(localeId);
		Map<String, Object> result = save(content, designerMetadata, false);
		boolean success = (boolean) result.get("success");
		if (!success) {
			List<ErrorInfo> errorList = (List<ErrorInfo>) result.get("errors");
			return buildErrMsg(errorList);
		}
		return null;
	}

	/**
	 * 更新字段
	 * @param formId
	 * @param fields key-entityField,value-formField
	 * @return msg
	 */
	public String updateFieldItem(String formId, Map<Field<?>, FieldAp> fields, String formName) {
		//加载设计态的插件元数据,需要的属性是item
		String modelType = "NoCodeModel";
		String localeId = RequestContext.get().getLang().toString();

		Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(formId, localeId);
		FormMetadata formMeta = (FormMetadata) convertTo(designerMetadata, modelType);
		EntityMetadata entityMetadata = formMeta.getEntityMetadata();



		// The name is normalized once and then written to the form, the entity and the app menu.
		formName = FormMetaUtil.getValidFormName(formName);
		formMeta.setName(new LocaleString(formName));
		entityMetadata.setName(new LocaleString(formName));
		//同步菜单
		AppMenuService create = AppMenuService.create();
		create.updateMenuName(entityMetadata.getOriginAppNumber(), formId, formName);


		String rootId = entityMetadata.getRootEntity().getId();

		//将表单里每个要更新的字段更新进去
		List<EntityItem<?>> items = entityMetadata.getItems();
		Map<String, EntityItem<?>> key2Item = items.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));


		for (Map.Entry<Field<?>, FieldAp> entry : fields.entrySet()) {
			Field<?> field = entry.getKey();
			String key = field.getKey();
			EntityItem<?> entityItem = key2Item.get(key);

			String fieldId = field.getId();
			if (StringUtils.isBlank(fieldId)) {
				fieldId = Uuid16.create().toString();
			}
			field.setId(fieldId);
			field.setParentId(rootId);

			// Replacement is remove-then-add, so an updated field moves to the end of the item
			// list. Only entity items change here; the FieldAp values of the map are not used.
			if (Objects.isNull(entityItem)) {
				items.add(field);
			} else {
				items.remove(entityItem);
				items.add(field);
			}
		}
		Map<String, Object> content = formMeta.buildDesignMeta(localeId);
		Map<String, Object> result = save(content);
		boolean success = (boolean) result.get("success");
		if (!success) {
			List<ErrorInfo> errorList = (List<ErrorInfo>) result.get("errors");
			return buildErrMsg(errorList);
		}
		return null;
	}

	/**
	 * 更新字段
	 * @param formId
	 * @param fieldInfos 字段的删除或名称修改
	 * @return msg
	 */
	@SuppressWarnings("unchecked")
	public String updateOrDel(String formId, Map<String, Object> fieldInfos) {
		//加载设计态的插件元数据,需要的属性是item
		log.debug("本次要调整的字段为:"+fieldInfos+"FormId为:" + formId);
		String modelType = "NoCodeModel";
		String localeId = RequestContext.get().getLang().toString();

		Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(formId, localeId);
		FormMetadata formMeta = (FormMetadata) convertTo(designerMetadata, modelType);
		EntityMetadata entityMetadata = formMeta.getEntityMetadata();

		List<EntityItem<?>> items = entityMetadata.getItems();
		Map<String, EntityItem<?>> key2Item = items.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));

		List<ControlAp<?>> controlAps = formMeta.getItems();
		Map<String, ControlAp<?>> key2Ap = controlAps.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));

		//记录要删除的分录id
		List<String> parentIds  = new ArrayList<>(10);

		for (Map.Entry<String, Object> entry : fieldInfos.entrySet()) {
			String key = entry.getKey();
			Map<String, Object> fieldInfo = (Map<String, Object>) entry.getValue();
			EntityItem<?> entityItem = key2Item.get(key);
			ControlAp<?> controlAp = key2Ap.get(key);

			// Only "delete" and "edit" act; any other status leaves the field unchanged. A key
			// that is not found makes remove a no-op.
			String operateType = (String) fieldInfo.get("status");
			if ("delete".equals(operateType)){
				//关联的表格分录一并删除
				if (entityItem instanceof NoCodeMulRefBillField && "2".equals(((NoCodeMulRefBillField) entityItem).getShowType())){
					String tableKey = ((NoCodeMulRefBillField) entityItem).getRefTableKey();
					EntityItem<?> tableItem = key2Item.get(tableKey);
					ControlAp<?> tableAp = key2Ap.get(tableKey);
					items.remove(tableItem);
					parentIds.add(tableItem.getId());
					if (tableAp != null){
						controlAps.remove(tableAp);
					}
				}
				items.remove(entityItem);
				if (controlAps != null && controlAp != null){
					controlAps.remove(controlAp);
				}
			}else if ("edit".equals(operateType)){
				String name = (String) fieldInfo.get("title");
				if (entityItem != null) {
					entityItem.setName(new LocaleString(name));
				}
				if (controlAp != null) {
					controlAp.setName(new LocaleString(name));
				}
			}
		}

		//遍历所有的实体，如果该实体的父id在父数组里，则删除该实体
		for (Map.Entry<String, EntityItem<?>> entry : key2Item.entrySet()) {
			if (parentIds.contains(entry.getValue().getParentId())){
				items.remove(entry.getValue());
				ControlAp<?> childAp = key2Ap.get(entry.getKey());
				controlAps.remove(childAp);
			}
		}



		Map<String, Object> content = formMeta.buildDesignMeta(localeId);
		Map<String, Object> result = save(content);
		boolean success = (boolean) result.get("success");
		if (!success) {
			List<ErrorInfo> errorList = (List<ErrorInfo>) result.get("errors");
			return buildErrMsg(errorList);
		}
		return null;
	}

	/**
	 * 更新字段
	 * @param formId
	 * @param fields key-entityField,value-formField
	 * @param deleteKeys 要删除的字段的key
	 * @return msg
	 */
	@SuppressWarnings("unchecked")
	public String updateFieldItem(String formId, Map<Field<?>, FieldAp> fields, List<String> deleteKeys, List<Map<String,String>> editKeys){
		//加载设计态的插件元数据,需要的属性是item
		log.debug("updateFieldItem本次要调整的字段为:"+fields+"FormId为:"+formId+"要删除的字段为："+deleteKeys);
		String modelType = "NoCodeModel";
		String localeId = RequestContext.get().getLang().toString();

		Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(formId, localeId);
		FormMetadata formMeta = (FormMetadata) convertTo(designerMetadata, modelType);
		EntityMetadata entityMetadata = formMeta.getEntityMetadata();
		String rootId = entityMetadata.getRootEntity().getId();
		List<EntityItem<?>> items = entityMetadata.getItems();
		Map<String, EntityItem<?>> key2Item = items.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));

		List<ControlAp<?>> controlAps = formMeta.getItems();
		Map<String, ControlAp<?>> key2Ap = controlAps.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));


		for (Map.Entry<Field<?>, FieldAp> entry : fields.entrySet()) {
			Field<?> field = entry.getKey();
			String key = field.getKey();
			EntityItem<?> entityItem = key2Item.get(key);
			ControlAp<?> controlAp = key2Ap.get(key);
			FieldAp  fieldAp = entry.getValue();
			String fieldId = field.getId();
			if (StringUtils.isBlank(fieldId)) {
				fieldId = Uuid16.create().toString();
			}
			field.setId(fieldId);
			field.setParentId(rootId);
			//并且将字段属性和form绑定
			fieldAp.setId(fieldId);
			fieldAp.setField(field);
			fieldAp.setFieldId(fieldId);
			fieldAp.setParentId(rootId);
			if (Objects.isNull(entityItem)) {
				items.add(field);
				//新增的字段标记为状态4
				NoCodeFieldAp noCodeFieldAp = (NoCodeFieldAp) fieldAp;
				noCodeFieldAp.setStatus("4");
				controlAps.add(noCodeFieldAp);

			} else {
				// Unlike the form-name overload, replacement here keeps the list position and the
				// old parent id. A field whose name differs leaves the old item untouched.
				int index = items.indexOf(entityItem);
				if (index != -1){
					String fieldName = field.getFieldName();
					String oldFieldName = ((Field<?>) entityItem).getFieldName();
					if (field instanceof NoCodeDateRangeField) {
						NoCodeDateRangeField rangeField = (NoCodeDateRangeField) field;
						fieldName = rangeField.getStartDateFieldName();
						NoCodeDateRangeField oldRangeField = (NoCodeDateRangeField) entityItem;
						oldFieldName = oldRangeField.getStartDateFieldName();
					}
					if (!StringUtils.isBlank(fieldName) && fieldName.equals(oldFieldName)) {
						//字段标识相同的，替换已修改的
						//判断字段名是否为空
						if (StringUtils.isBlank(oldFieldName)) {
							throw new KDBizException("字段名不能为空");
						}
						field.setParentId(entityItem.getParentId());
						items.remove(index);
						items.add(index, field);
					}
				}

				// The control is swapped in place under the same field-name test and takes the old
				// control's parent id.
				int index1 = controlAps.indexOf(controlAp);
				if (index1 != -1){
					String fieldName = field.getFieldName();
					String oldFieldName = ((Field<?>) entityItem).getFieldName();
					if (field instanceof NoCodeDateRangeField) {
						NoCodeDateRangeField rangeField = (NoCodeDateRangeField) field;
						fieldName = rangeField.getStartDateFieldName();
						NoCodeDateRangeField oldRangeField = (NoCodeDateRangeField) entityItem;
						oldFieldName = oldRangeField.getStartDateFieldName();
					}
					if (!StringUtils.isBlank(fieldName) && fieldName.equals(oldFieldName)) {
						//字段标识相同的，替换已修改的
						fieldAp.setParentId(controlAp.getParentId());
						controlAps.remove(index1);
						controlAps.add(index1, fieldAp);
					}
				}
			}
		}

		//删除想要删除的字段
		if (!deleteKeys.isEmpty()){
			log.debug("本次操作删除的字段是"+ deleteKeys);
			//记录要删除的分录id
			List<String> parentIds  = new ArrayList<>(10);
			for (String key : deleteKeys) {
				EntityItem<?> entityItem = key2Item.get(key);
				if (entityItem instanceof NoCodeMulRefBillField && "2".equals(((NoCodeMulRefBillField) entityItem).getShowType())){
					String tableKey = ((NoCodeMulRefBillField) entityItem).getRefTableKey();
					EntityItem<?> tableItem = key2Item.get(tableKey);
					ControlAp<?> tableAp = key2Ap.get(tableKey);
					items.remove(tableItem);
					parentIds.add(tableItem.getId());
					if (tableAp != null){
						controlAps.remove(tableAp);
					}
				}
				items.remove(entityItem);
				ControlAp<?> controlAp = key2Ap.get(key);
				controlAps.remove(controlAp);
			}
			//遍历所有的实体，如果该实体的父id在父数组里，则删除该实体
			for (Map.Entry<String, EntityItem<?>> entry : key2Item.entrySet()) {
				if (parentIds.contains(entry.getValue().getParentId())){
					items.remove(entry.getValue());
					ControlAp<?> childAp = key2Ap.get(entry.getKey());
					controlAps.remove(childAp);
				}
			}
		}

		if (!editKeys.isEmpty()){
			for (Map<String, String> field : editKeys) {
				String key = field.get("fieldKey");
				EntityItem<?> entityItem = key2Item.get(key);
				ControlAp<?> controlAp = key2Ap.get(key);
				String name = field.get("fieldCaption");
				if (entityItem != null) {
					entityItem.setName(new LocaleString(name));
				}
				if (controlAp != null) {
					controlAp.setName(new LocaleString(name));
				}
			}
		}

		Map<String, Object> content = formMeta.buildDesignMeta(localeId);
		resetRuleProps(content, designerMetadata);
		Map<String, Object> result = save(content, designerMetadata, false);
		boolean success = (boolean) result.get("success");
		if (!success) {
			List<ErrorInfo> errorList = (List<ErrorInfo>) result.get("errors");
			return buildErrMsg(errorList);
		}
		return null;
	}

	/**
	 * This runs after buildDesignMeta and before save, so for the same Key the stored values of
	 * the listed properties override whatever the incoming fields carried.
	 */
	private void resetRuleProps(Map<String, Object> content, Map<String, Object> oldContent) {
		resetFormMeta(content, oldContent, "formmeta");
		resetFormMeta(content, oldContent, "entitymeta");
	}

	/**
	 * 重置formmeta和entitymeta属性
	 */
	private void resetFormMeta(Map<String, Object> content, Map<String, Object> oldContent, String type) {
		// Both lists must be ArrayList instances or these casts fail. Building the map throws
		// IllegalStateException if the stored items repeat a Key.
		List<Map<String, Object>> list = (ArrayList<Map<String, Object>>) ((Map<String, Object>) content.get(type)).get("Items");
		List<Map<String, Object>> oldList = (ArrayList<Map<String, Object>>)((Map<String, Object>) oldContent.get(type)).get("Items");
		Map<String, Map<String, Object>> map = oldList.stream().collect(Collectors.toMap(item -> (String) item.get("Key"), Function.identity()));
		for (Map<String, Object> item : list) {
			if ("formmeta".equals(type)){
				resetProp(item, map, "FieldRequired");
				resetProp(item, map, "Status");
				resetProp(item, map, "Visibility");
			} else {
				resetProp(item, map, "NoCodeDefValue");
				resetProp(item, map, "UploadDefValue");
				resetProp(item, map, "PictureDefValue");
				resetProp(item, map, "DateRangeDefValue");
				resetProp(item, map, "FieldRequired");
			}
		}
	}

	/**
	 * 重置具体的属性
	 */
	private void resetProp(Map<String, Object> item, Map<String, Map<String, Object>> map, String propName){
		// An item whose Key was not stored before has nothing to copy, so the property is dropped.
		// Status is the exception: it is kept so the "4" set on newly added field controls reaches
		// the save.
		Map<String, Object> oldItem = map.get(item.get("Key"));
		if (oldItem == null) {
			if ("Status".equals(propName)){ //如果是状态字段，就不要删除
				return;
			} else {
				item.remove(propName);
				return;
			}
		}

		// A property missing from the stored item is removed rather than left at its new value.
		if (oldItem.containsKey(propName)) {
			item.put(propName, oldItem.get(propName));
		} else {
			item.remove(propName);
		}
	}

	private String buildErrMsg(List<ErrorInfo> errorList) {
		List<String> list = new ArrayList<>(10);
		for (ErrorInfo error : errorList) {
			list.add(error.getError());
		}
		StringBuilder str = new StringBuilder();
		for (String c : list) {
			str.append(c);
		}
		// The loop stops one character short of the end, so only inner full stops become commas
		// and the final one stays. For example, "A。" and "B。" join to "A，B。". An empty error list
		// yields an empty string, not null.
		for (int i = 0; i < str.length() - 1; i++) {
			if (str.charAt(i) == '。') {
				str.setCharAt(i, '，');
			}
		}
		return str.toString();
	}

}
