package kd.bos.nocode.design;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.DefaultValueCalculator;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.GroupField;
import kd.bos.metadata.entity.businessfield.ItemClassTypeField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.mservice.svc.attach.IAttachmentCountField;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDataRangeField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDecimalField;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * 无代码设计数据
 */
public class NoCodeDesignerData {

	private static final Log log = LogFactory.getLog(NoCodeDesignerData.class);

	private static String checkNumber = "designer.save.ignorechecknumber";

	/**
	 * 读取新旧字段的最大长度
	 * 
	 * @param field
	 * @param entityMetadata
	 * @param oldEntityMetadata
	 */
	private void checkFieldLenthChange(Field field, EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
		// A field missing from the previous metadata has no old length to compare.
		Field oldField = (Field) oldEntityMetadata.getFieldByKey(field.getKey());
		if (oldField == null) {
			return;
		}
		int oldLenth = 0;
		int newLenth = 0;
		if (field instanceof TextField) {
			newLenth = ((TextField) field).getMaxLength();
		} else if (field instanceof ComboField) {
			newLenth = ((ComboField) field).getMaxLength();
		}

		if (oldField instanceof TextField) {
			oldLenth = ((TextField) oldField).getMaxLength();
		} else if (oldField instanceof ComboField) {
			oldLenth = ((ComboField) oldField).getMaxLength();
		}
	}

	/**
	 * 基础资料类型字段未关联任何基础资料的错误提示
	 * 
	 * @param entityMetadata
	 */
	private void checkItemClassType(EntityMetadata entityMetadata) { // 获取所有字段
		List<EntityItem<?>> entityList = entityMetadata.getItems();
		for (EntityItem<?> entity : entityList) {
			if (entity instanceof ItemClassTypeField) {
				ItemClassTypeField itemClassTypeField = (ItemClassTypeField) entity;
				// An item class field with an empty item type list is linked to no base data.
				if (itemClassTypeField.getItemTypes().isEmpty()) {
					addBuildError(2, "BaseEntityId", String.format(
							ResManager.loadKDString("%s没有关联任何基础资料", "ItemClassTypeField_1", "bos-metadata"),
							itemClassTypeField.getName()), entityMetadata);
				}
			}
		}
	}

	private void checkAssistantField(AssistantField field, EntityMetadata entityMetadata) {
		// An assistant field must name its assistant data type.
		if (field.getAsstTypeId() == null) {
			addBuildError(2, "asstTypeId", String.format(
					ResManager.loadKDString("“%s”关联的“辅助资料类型”不能为空", "AssistantField_0", "bos_formmeta"),
					field.getName()), entityMetadata);
		}
	}

	/**
	 * 分组字段未分组报错
	 */
	private void checkGroupField(EntityMetadata entityMetadata) {
		List<EntityItem<?>> entityList = entityMetadata.getItems();
		boolean isTemplate = false;
		for (EntityItem<?> entity : entityList) {
			// The template flag only affects group fields that come after the MainEntity in the
			// item list.
			if (entity instanceof MainEntity) {
				isTemplate = ((MainEntity) entity).isTemplate();
			} else if (entity instanceof GroupField) {
				GroupField groupField = (GroupField) entity;
				// A group table is required only when the field is bound to bos_group.
				String baseEntityNumber = (String) MetadataDao.getEntityNumberById(groupField.getBaseEntityId());
				if ("bos_group".equalsIgnoreCase(baseEntityNumber) && !isTemplate
						&& StringUtils.isBlank(groupField.getGroupTableName())) {
					addBuildError(2, "GroupTableName",
							String.format(
									ResManager.loadKDString("请选择分组", "GroupField_0", "bos-metadata"),
									new Object[0]),
							entityMetadata);
				}
			}
		}
	}
	/**
	 * 表单模型的字段检查
	 * 
	 * @param entityMetadata 表单实体
	 * @param oldEntityMetadata 原表单实体
	 * @param modelType 模型类型
	 */
	private void checkForm(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata, String modelType) {
		// 获取所有字段
		List<EntityItem<?>> entityList = entityMetadata.getItems();
		List<String> emptyEntryTables = new ArrayList<>();
		boolean isNeedCheckTable = isNeedCheckTable(entityMetadata, modelType);
		// Case-insensitive, so "T_A" and "t_a" count as the same table. Main, entry and sub-entry
		// tables share this map, so a clash between any two of them is reported.
		Map<String, String> allTables = new CaseInsensitiveMap();
		Set<String> entryTables = new HashSet<>(10);
		// SubEntryEntity is tested before EntryEntity because it is also an EntryEntity (see the
		// cast below) and would otherwise take the entry branch.
		for (EntityItem<?> entity : entityList) {
			if (entity instanceof BillEntity) {
				// 主数据实体：以下校验
				String number = getEntityNumberById(entity.getId()); // 1、序时簿标识
				String pkFieldName = ((BillEntity) entity).getPkFieldName();
				String tableName = ((BillEntity) entity).getTableName(); // 主SQL表名
				String key = entity.getKey();
				// The key check runs only when the key differs from the number stored for this
				// entity id. An unchanged key is therefore not reported as already existing.
				if (key != null && !key.equals(number)) {
					if (checkNumber(key)) {
						addBuildError(2, "Key", ResManager.loadKDString("表单标识已存在", "DesignerData_4", "bos-designer-plugin"),
								entityMetadata);
					}
				}
				// Base data forms must name both a name field and a number field.
				if ("BaseFormModel".equals(modelType)) {
					BaseEntity baseEntity = (BaseEntity) entity;
					if (StringUtils.isEmpty(baseEntity.getNameFieldId())) {
						addBuildError(1, "NameFieldId", ResManager.loadKDString("基础资料名称字段不能为空", "DesignerData_17", "bos-designer-plugin"), entityMetadata);
					}
					if (StringUtils.isEmpty(baseEntity.getNumberFieldId())) {
						addBuildError(2, "numberFieldId", ResManager.loadKDString("基础资料编码字段不能为空", "DesignerData_18", "bos-designer-plugin"), entityMetadata);
					}
				}
				// The main table is always registered. Entry tables are only added when
				// isNeedCheckTable is true.
				checkRepeatTable(allTables, tableName, entity, entityMetadata);
				checkFormResult(pkFieldName, tableName, key, true, entityMetadata);
			} else if (entity instanceof SubEntryEntity) {
				// 子单据体：1、检查表名是否重复
				if (entityMetadata.getEntryById(((SubEntryEntity) entity).getParentId()) == null) {
					// A sub-entry with no name is reported under an empty key.
					addBuildError(2, entity.getName() == null ? "" : entity.getName().getLocaleValue(),
							ResManager.loadKDString("子单据体的父单据体不能为空", "DesignerData_19", "bos-designer-plugin"), entityMetadata);
				}
				String entrytableName = ((EntryEntity) entity).getTableName();
				if (isNeedCheckTable) {
					checkRepeatTable(allTables, entrytableName, entity, entityMetadata);
					if (StringUtils.isBlank(entrytableName)) {
						emptyEntryTables.add(((EntryEntity) entity).getName().getLocaleValue());
					} else {
						entryTables.add(entrytableName);
					}
				}
			} else if (entity instanceof EntryEntity) {
				// 单据体：1、单据体字段不能与系统保留字段重复
				String entryPkFieldName = ((EntryEntity) entity).getEntryPkFieldName();
				String entrytableName = ((EntryEntity) entity).getTableName();
				if (isNeedCheckTable) {
					checkRepeatTable(allTables, entrytableName, entity, entityMetadata);
					if (StringUtils.isBlank(entrytableName)) {
						emptyEntryTables.add(((EntryEntity) entity).getName().getLocaleValue());
					} else {
						entryTables.add(entrytableName);
					}
				}
				String entrykey = "entrykey";
				checkFormResult(entryPkFieldName, entrytableName, entrykey, false, entityMetadata);
			} else if (entity instanceof IAttachmentCountField) {
				// 附件数字段：1、字段名不能为空
				if (StringUtils.isBlank(((IAttachmentCountField) entity).getFieldName())) {
					addBuildError(2, entity.getName().getLocaleValue(),
							ResManager.loadKDString("附件数的字段名不能为空", "DesignerData_20", "bos-designer-plugin"), entityMetadata);
				}
			} else if (entity instanceof DecimalField) {
				checkDecimalDefValueAndScope((DecimalField) entity, entityMetadata);
				checkDecimalScale((DecimalField) entity, entityMetadata, oldEntityMetadata);
			} else if (entity instanceof TextField) {
				checkTextDefValueLengthAndMaxMin((TextField) entity, entityMetadata);
				checkFieldLenthChange((TextField) entity, entityMetadata, oldEntityMetadata);
			} else if (entity instanceof ComboField) {
				checkFieldLenthChange((ComboField) entity, entityMetadata, oldEntityMetadata);
			} else if (entity instanceof DateTimeField) {
				checkDateTimeDefValue((DateTimeField) entity, entityMetadata);
			} else if (entity instanceof BasedataField) {
				// 基础资料：1、检查权限属性分录行与根实体权限控制对象是否衔接
				checkPermissionDimension((BasedataField) entity, entityMetadata);
				// Assistant fields are basedata fields, so they only reach this branch. A separate
				// else-if for them would never run.
				if (entity instanceof AssistantField) {
					checkAssistantField((AssistantField) entity, entityMetadata);
				}
			} else if (entity instanceof MulBasedataField) {
				// 1、序时簿-附件管理的表名不能为空
				MulBasedataField mulBasedataField = (MulBasedataField) entity;
				boolean isNeedCheckTableName = true;
				// Attachment fields in mobile, dynamic and report models, and every multi-basedata
				// field in parameter and report models, may have no table name.
				if ((mulBasedataField instanceof IAttachmentField) &&
						("MobileFormModel".equalsIgnoreCase(modelType) || "DynamicFormModel".equalsIgnoreCase(modelType)||"ReportFormModel".equalsIgnoreCase(modelType))) {
					isNeedCheckTableName = false;
				}
				if ("ParameterFormModel_application".equals(modelType) || "ParameterFormModel_public".equals(modelType)||"ReportFormModel".equalsIgnoreCase(modelType)) {
					isNeedCheckTableName = false;
				}
				if (isNeedCheckTableName && StringUtils.isBlank(mulBasedataField.getTableName())) {
					addBuildError(1, "TableName", ResManager.loadKDString("请注意", "DesignerData_31", "bos-designer-plugin")
									+ mulBasedataField.getName().getLocaleValue()
									+ ResManager.loadKDString("表名为空", "DesignerData_32", "bos-designer-plugin"),
							entityMetadata);
				}
			}
		}
		// Entries with blank table names are reported together in one message, joined with "、".
		if (!emptyEntryTables.isEmpty()) {
			addBuildError(1, null, ResManager.loadKDString("请注意：", "DesignerData_21", "bos-designer-plugin")
							+ String.join("、", emptyEntryTables)
							+ ResManager.loadKDString("表名为空", "DesignerData_22", "bos-designer-plugin"), entityMetadata);
		}
		// Entry table names are checked against main tables of other forms in the meta database.
		// This form's own id is excluded, and one row is enough to show a conflict.
		if (!entryTables.isEmpty()) {
			try {
				SqlBuilder sqlbuilder = new SqlBuilder();
				sqlbuilder.append(
						"select top 1 fid from t_meta_mainentityinfo where fid != ?",
						new Object[] { new SqlParameter(":fid", 12, entityMetadata.getId()) });
				sqlbuilder
						.append(" and ")
						.appendIn("ftablename",
								entryTables.toArray(new String[entryTables.size()]));
				boolean exist = DB.query(DBRoute.meta, sqlbuilder, rs -> {
					if (rs.next()) {
						return Boolean.TRUE;
					}
					return Boolean.FALSE;
				});
				if (exist) {
					addBuildError(1, "TableName",
							ResManager.loadKDString("请注意存在单据体表名和其它单据主表冲突",
									"DesignerData_88",
									"bos-designer-plugin"),
							entityMetadata);
				}
			} catch (Exception e) {
				// If the query fails, the exception is only logged and no build error is added.
				log.warn(e);
			}
		}
	}
	/**
	 * 是否需要检查表名
	 * 根据模型类型和模板确定是否无需检查
	 * @param entityMetadata
	 * @param modelType
	 * @return
	 */
	private boolean isNeedCheckTable(EntityMetadata entityMetadata, String modelType) {
		// Table checks apply only to bill and base data models, and never to templates.
		if (!"BillFormModel".equals(modelType) && !"BaseFormModel".equals(modelType)) {
			return false;
		}
		//模板：不检查
		if (entityMetadata.getRootEntity().isTemplate()) {
			return false;
		}
		return true;
	}

	private void checkDateTimeDefValue(DateTimeField field, EntityMetadata meta) {
		FieldDefValue defValueDesign = field.buildDesignDefValue();
		Date minDate = field.getDesignMinDate();
		Date maxDate = field.getDesignMaxDate();

		// Without a default, or with neither bound, there is nothing to compare.
		if (defValueDesign == null || (minDate == null && maxDate == null)) {
			return;
		}
		DefaultValueCalculator calculator = new DefaultValueCalculator();
		// The default is computed with no model context. A null result skips the check.
		Object def = calculator.getValue2(null, null, null, defValueDesign);
		if (def == null) {
			return;
		}
		Date defDate = (Date) ConvertUtils.convert(def, Date.class);
		// A missing bound leaves that side open, and both bounds are inclusive. For example, with
		// min 1 Jan and no max, a default of 1 Jan passes.
		boolean left = (minDate == null) ? true : (defDate.getTime() >= minDate.getTime());
		boolean right = (maxDate == null) ? true : (defDate.getTime() <= maxDate.getTime());
		if (!left || !right) {
			// Two errors are recorded: a build error, and a field error on DefValue.
			addBuildError(2, field.getName().toString(),
					MessageFormat.format(ResManager.loadKDString("“{0}”字段：字段“缺省值”超出“可选范围”",
							"DesignerData_74", "bos-designer-plugin"), field.getName().toString()), meta);
			String errMsg = "超出“可选范围”";
			meta.addError(getErrorInfo(field.getId(), "DefValue", errMsg));
		}

	}

	/**
	 * 表名重复检查
	 * 
	 * @param tables 已校验通过的表名
	 * @param tableName 待校验表名
	 * @param entity 表单实体
	 * @param entityMetadata 表单元数据
	 */
	private void checkRepeatTable(Map<String, String> tables, String tableName, EntityItem<?> entity,
			EntityMetadata entityMetadata) {
		if (StringUtils.isBlank(tableName)) {
			return;
		}

		// The first entity's name stays recorded and the later one is reported. A table first
		// registered under an empty name is registered again, not reported.
		if (tables.containsKey(tableName) && StringUtils.isNotBlank((String) tables.get(tableName))) {
			String sError = tables.get(tableName) + ResManager.loadKDString("和", "DesignerData_23", "bos-designer-plugin")
							+ (entity.getName() == null ? "" : entity.getName().getLocaleValue())
							+ ResManager.loadKDString("表名不能相同", "DesignerData_24", "bos-designer-plugin");
			addBuildError(2, "Table", sError, entityMetadata);
		} else {
			tables.put(tableName, entity.getName() == null ? "" : entity.getName().getLocaleValue());
		}
	}

	/**
	 * 字段权限属性分录行检查
	 * 
	 * @param basedataField 基础资料字段
	 * @param entityMetadata 表单元数据
	 */
	private void checkPermissionDimension(BasedataField basedataField, EntityMetadata entityMetadata) {

		if (null == entityMetadata.getRootEntity().getPermissionDimension()) {
			return;
		}

		// Org fields are never checked against the permission dimension.
		if (basedataField instanceof OrgField) {
			return;
		}

		String fieldData = entityMetadata.getRootEntity().getPermissionDimension().getDataDimension();
		String fieldName = entityMetadata.getRootEntity().getPermissionDimension().getDataDimensionField();
		if (fieldData == null || fieldName == null || basedataField.getBaseEntityId() == null) {
			return;
		}

		// 存在当前基础资料字段与数据权限控制字段相同，但是关联的基础资料不相同，进行提示
		if (!StringUtils.equals(basedataField.getKey(), fieldName)
				|| StringUtils.equals(basedataField.getBaseEntityId(), fieldData)) {
			return;
		}

		addBuildError(2, fieldName,
				fieldName + ResManager.loadKDString("与权限控制中的权限控制主字段关联不符", "DesignerData_25",
						"bos-designer-plugin"),
				entityMetadata);
	}

	/**
	 * 文本字段缺省值的校验：长度不能大于最大长度
	 * 
	 * @param entity 文本字段
	 * @param entityMetadata 表单元数据
	 */
	private void checkTextDefValueLengthAndMaxMin(TextField entity, EntityMetadata entityMetadata) {
		String defVal = entity.getDefValue();
		int maxLen = entity.getMaxLength();
		// An empty default is skipped. Length counts Java chars, so a max length of 0 rejects any
		// non-empty default.
		if ((defVal == null) || ("".equals(defVal))) {
			return;
		}
		int len = defVal.length();
		if (len > maxLen) {
			String errMsg = "长度必须小于“最大长度”";
			entityMetadata.addError(getErrorInfo(entity.getId(), "DefValue", errMsg));
		}
	}

	/**
	 * 数字字段缺省值和数据范围校验：缺省值范围校验，数据范围值校验
	 * 
	 * @param decimalfield 数字字段
	 * @param entityMetadata 表单元数据
	 */
	private void checkDecimalDefValueAndScope(DecimalField decimalfield, EntityMetadata entityMetadata) {
		BigDecimal defVal = decimalfield.getDefValue();
		if (StringUtils.isBlank(defVal)) {
			return;
		}

		int precision = decimalfield.getPrecision();
		int scale = decimalfield.getScale();
		// Amount fields take precision and scale from their precision type, overriding the values
		// set on the field.
		if (decimalfield instanceof AmountField) {
			precision = ((AmountField) decimalfield).getPrecisionByPrecisionType();
			scale = ((AmountField) decimalfield).getScaleByPrecisionType();
		}

		// 缺省值精度位数超出规定范围进行提示
		if (defVal.precision() - defVal.scale() > precision - scale) {
			String errMsg = MessageFormat.format("超出精度范围（{0},{1}）", new Object[] { Integer.valueOf(precision), Integer.valueOf(scale) });
			entityMetadata.addError(getErrorInfo(decimalfield.getId(), "DefValue", errMsg));
			return;
		}

		String min = null;
		String max = null;
		if (decimalfield instanceof NoCodeDecimalField) {
			NoCodeDataRangeField range = ((NoCodeDecimalField) decimalfield).getDataRange();
			if (range != null) {
				min = range.getMin();
				max = range.getMax();
			}
		} else {
			min = decimalfield.getMinDataScope();
			max = decimalfield.getMaxDataScope();
		}
		boolean isMinExclude = false;
		boolean isMaxExclude = false;
		// NoCode decimal fields always treat both range ends as inclusive. Other fields use the
		// "(" and ")" marks to make an end exclusive.
		if (decimalfield instanceof NoCodeDecimalField) {
			isMinExclude = false;
			isMaxExclude = false;
		} else {
			isMinExclude = "(".equals(decimalfield.getMinDataScopeMark());
			isMaxExclude = ")".equals(decimalfield.getMaxDataScopeMark());
		}
		boolean isBlankMin = StringUtils.isBlank(min);
		boolean isBlankMax = StringUtils.isBlank(max);
		// With no range on either side, only integer fields are checked. They use the field's own
		// precision and scale, not the amount-type ones.
		if (isBlankMin && isBlankMax) {
			// 最大值和最小值范围定义为空，只做整型提示。
			if (decimalfield instanceof IntegerField) {
				if (defVal.precision() - defVal.scale() > decimalfield.getPrecision() - decimalfield.getScale()) {
					String errMsg = "超出数值范围";
					entityMetadata.addError(getErrorInfo(decimalfield.getId(), "DefValue", errMsg));
				}
			}
			return;
		}
		boolean validScope = true;
		if (!isBlankMin) {
			// new BigDecimal throws NumberFormatException when the stored bound is not a plain
			// number.
			BigDecimal minVal = new BigDecimal(min);
			validScope = validScope(decimalfield, minVal, entityMetadata);
			if (validScope) {
				// When min is greater than max, the error goes on DataRange and the default is not
				// compared with min.
				if (!isBlankMax && minVal.compareTo(new BigDecimal(max)) > 0) {
					String errMsg = "最小值大于最大值";
					entityMetadata.addError(getErrorInfo(decimalfield.getId(), "DataRange", errMsg));
				} else {
					// 缺省值小于数值范围中的最小值
					if (isMinExclude) {
						// With an exclusive min of 0, a default of 0 is rejected. With an
						// inclusive min it passes.
						if (defVal.compareTo(minVal) <= 0) {
							String errMsg = "小于“数值范围”的最小值";
							entityMetadata.addError(getErrorInfo(decimalfield.getId(), "DefValue", errMsg));
						}
					} else {
						if (defVal.compareTo(minVal) < 0) {
							String errMsg = "小于“数值范围”的最小值";
							entityMetadata.addError(getErrorInfo(decimalfield.getId(), "DefValue", errMsg));
						}
					}
				}
			}
		}
		if (!isBlankMax) {
			BigDecimal maxVal = new BigDecimal(max);
			// 缺省值大于数值范围中的最大值
			if (validScope && validScope(decimalfield, maxVal, entityMetadata) && isMaxExclude
					? defVal.compareTo(maxVal) >= 0 : defVal.compareTo(maxVal) > 0) {
				String errMsg = "大于“数值范围”的最大值";
				entityMetadata.addError(getErrorInfo(decimalfield.getId(), "DefValue", errMsg));
			}
		}
	}
}
