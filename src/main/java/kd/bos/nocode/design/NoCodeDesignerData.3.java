package kd.bos.nocode.design;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.cache.NoCodeCacheHelper;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.coderule.CodeRuleService;
import kd.bos.nocode.coderule.utils.CodeRuleServiceUtils;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.RuleServiceHelper;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.permission.nocode.model.AppUseTypeEnum;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import org.apache.commons.collections4.CollectionUtils;

public class NoCodeDesignerData {

	private String localeId = "zh_CN";

	private static final Log log = LogFactory.getLog(NoCodeDesignerData.class);

	private static final SysFieldHandler SYS_FIELD_HANDLER = SysFieldHandler.create();

	private static String checkNumber = "designer.save.ignorechecknumber";

	private Map<String, String> tableNameMap = new HashMap<>();

	/**
	 * Converts the designer JSON into metadata, validates it and writes it in one transaction. The
	 * result map holds "success" and "errors". This mutates content: setting, sysSetting,
	 * billNoSetting, template and fromTemplate are removed, and entitymeta is written back on
	 * success. With onlyFixupContent it returns the rebuilt design meta instead of saving.
	 */
	protected Map<String, Object> saveDesignMetadata(Map<String, Object> content, Map<String, Object> oldContent,
			boolean isDraft, boolean fromPreview, boolean onlyFixupContent) {
		@SuppressWarnings("unchecked")
		Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
		String modelType = (String) formMeta.get("ModelType");
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> items = (List<Map<String, Object>>) formMeta.get("Items");

		Map<String, Object> result = new HashMap<>(10);

		try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
			fixupFormMetaItemsIndex(items, null);

			setUpAttachmentTableName(content, oldContent);

			fixupPermItems(content);

			AbstractMetadata metadata = convertTo(content, modelType);
			// With no oldContent the old metadata is the new one itself. getNewlyFields then
			// returns an empty set, so a first save never touches role field permissions.
			AbstractMetadata oldMetadata = metadata;
			if (oldContent != null) {
				oldMetadata = convertTo(oldContent, modelType);
			}
			Set<String> newlyFields = null;

			FormMetadata formMetadata = (FormMetadata) metadata;
			EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
			boolean success = false;
			Boolean isTemplate = false;
			try (TXHandle h = TX.required()) {
				try {
					List<String> warnInfo = new ArrayList<String>();
					String currentIsv = ISVService.getISVInfo().getId();
					if (StringUtils.isBlank(currentIsv)) {
						// A blank ISV counts as "kingdee", so the ISV stamping below still
						// applies.
						currentIsv = "kingdee";
					}
					String metadataIsv = metadata.getIsv();
					// 当前开发商为金蝶且元数据未设置开发商时，使用当前开发商
					if ("kingdee".equalsIgnoreCase(currentIsv)
							&& StringUtils.isBlank(metadataIsv)) {
						metadata.setIsv(currentIsv);
					}

					FormAp rootAp = ((FormMetadata) metadata).getRootAp();
					if (metadata instanceof FormMetadata) {
						if (!onlyFixupContent) {
							// The number and URL checks only stop the save on a real save; fixup
							// mode passes through.
							if (!checkNumber((FormMetadata) metadata)) {
								result.put("success", false);
								result.put("errors", metadata.getBuildErrors());
								return result;
							}
							if (!checkUrl((FormMetadata) metadata)) {
								result.put("success", false);
								result.put("errors", metadata.getBuildErrors());
								return result;
							}
						}
						Map<String, Object> designSysSetting = new HashMap<>(2);
						if (rootAp instanceof NoCodeBillFormAp) {
							Map<String, Object> designSetting = (Map<String, Object>) content.get("setting");
							if (designSetting != null) {
								((NoCodeBillFormAp) rootAp).setSetting(SerializationUtils.toJsonString(designSetting));
								content.remove("setting");
							}
							// When content has no sysSetting, this leaves designSysSetting null,
							// and enableBillNo below receives it that way.
							designSysSetting = (Map<String, Object>) content.get("sysSetting");
							if (designSysSetting != null) {
								((NoCodeBillFormAp) rootAp).setSysSetting(SerializationUtils.toJsonString(designSysSetting));
								content.remove("sysSetting");
							}
							Map<String, Object> billNoSetting = (Map<String, Object>) content.get("billNoSetting");
							if(billNoSetting != null) {
								((NoCodeBillFormAp) rootAp).setBillNoSetting(SerializationUtils.toJsonString(billNoSetting));
								content.remove("billNoSetting");
							}
						}

						EntityMetadata oldentityMetadata = ((FormMetadata) oldMetadata).getEntityMetadata();

						fixupRefField((FormMetadata) metadata);

						fixupRefBillType(entityMetadata, tableNameMap);

						boolean template = (Boolean) content.getOrDefault("template", false);
						Boolean fromTemplate = (Boolean) content.getOrDefault("fromTemplate", false);
						if (fromTemplate) {
							content.remove("fromTemplate");
						}
						isTemplate = (Boolean) content.getOrDefault("saveAsTemplate", false);
						// Required-property checks are skipped for templates, forms created from a
						// template and save-as-template.
						if (!template && !fromTemplate && !isTemplate) {
							checkRequiredProperty(entityMetadata, metadata, isDraft, content, onlyFixupContent);
						}
						content.remove("template");
						if (!onlyFixupContent && CollectionUtils.isNotEmpty(metadata.getBuildErrors())) {
							result.put("success", false);
							result.put("errors", metadata.getBuildErrors());
							return result;
						}

						if (entityMetadata != null) {

							entityMetadata.setIsvSign(metadata.getIsvSign());
							
							// Drafts skip all of these checks and fixups. fixupEntry and the
							// system-field handling run before genFieldName and the checks, so
							// those see the adjusted entries.
							if (!isDraft) {
								checkFormName((FormMetadata) metadata);
								checkEntityId(metadata);
								checkFieldKey(metadata);
								checkEmptyFieldId(metadata, entityMetadata, new ArrayList<>());

								if (rootAp instanceof BillFormAp) {
									FormMetadata listMeta = ((BillFormAp) rootAp).getListMeta();
									checkEmptyFieldId(listMeta, entityMetadata, new ArrayList<>());
								}

								fixupEntry(entityMetadata, oldentityMetadata);

								SYS_FIELD_HANDLER.handleSysFields(entityMetadata, oldentityMetadata, rootAp);

								if (SYS_FIELD_HANDLER.enableBillNo(designSysSetting)) {
									checkRequiredProperty_BillNoField(metadata,
											SYS_FIELD_HANDLER.getBillNoField(entityMetadata.getItems()));
									updateBillNoFieldSetting(entityMetadata, rootAp);
									//启用编码字段时，开启业务控制并添加编码规则插件
									CodeRuleServiceUtils.setBusinessControl((FormMetadata) metadata, true);
									CodeRuleServiceUtils.addCodeRulePlugin((FormMetadata) metadata);
									CodeRuleServiceUtils.addCodeRuleOpPlugin((FormMetadata) metadata);
								}

								genFieldName(entityMetadata, oldentityMetadata);
								
								checkForm(entityMetadata, oldentityMetadata, modelType);
								checkRepeatFieldName(entityMetadata);
								checkParentEntryAp((FormMetadata) metadata, entityMetadata);
								checkControlStrategyConstraint(entityMetadata);	
								sureOperationValidationsSetting(entityMetadata);
							}
							// If every error is level 1, the save goes on and the errors are
							// appended to the message as warnings. Otherwise only level-2 errors
							// are returned. For example, levels [1, 2] return just the level-2
							// error, while [1, 1] save with two warnings.
							if (!onlyFixupContent && !entityMetadata.getBuildErrors().isEmpty()) {
								if (!entityMetadata.getBuildErrors().stream().allMatch(item -> item.getLevel() == 1)) {
									List<ErrorInfo> errors = entityMetadata.getBuildErrors().stream()
											.filter(item -> item.getLevel() == 2).collect(Collectors.toList());
									result.put("success", false);
									result.put("errors", errors);
									return result;
								} else {
									entityMetadata.getBuildErrors().stream().forEach(item -> warnInfo.add(item.getError()));
								}
							}
						}
						if (isTemplate) {
							((FormMetadata) metadata).getEntityMetadata().getRootEntity().setTemplate(true);
							try {
								NoCodePermHelper.verifyPlatManage();
							} catch (Exception ex) {
								// A "权限不足" failure is rethrown and lands in the outer catch below.
								// That catch rolls back and puts the message string, not a list,
								// under "errors". Other failures become a level-2 formmeta error.
								if (ex.getMessage().contains("权限不足")) {
									throw ex;
								}
								ErrorInfo info = new ErrorInfo();
								info.setError(ex.getMessage());
								info.setLevel(2);
								info.setType("formmeta");
								metadata.addError(info);
								result.put("success", false);
								result.put("errors", metadata.getBuildErrors());
								return result;
							}
						}
						if (!isTemplate && !fromTemplate && entityMetadata != null) {
							setFieldTypeFlag(entityMetadata, oldentityMetadata);
						}

						if (!onlyFixupContent) {
							try {
								MetadataWriter writer = new MetadataWriter(modelType);
								// When the form id differs from the entity id, only the form
								// metadata is written. Otherwise the entity metadata is written
								// with it.
								if (!formMetadata.getId().equals(formMetadata.getEntityId())) {
									result = writer.save(isDraft, metadata);
								} else {
									result = writer.save(isDraft, metadata, entityMetadata);
								}
							} catch (Exception e) {
								log.warn(e);
								h.markRollback();
								result.put("success", false);
								List<ErrorInfo> errors = new ArrayList<>();
								ErrorInfo errInfo = new ErrorInfo();
								errInfo.setError(e.getMessage());
								errors.add(errInfo);
								result.put("errors", errors);
								return result;
							}
						}
					} else if (!onlyFixupContent) {
						MetadataWriter writer = new MetadataWriter(modelType);
						result = writer.save(isDraft, metadata);
					}
					// Fixup mode returns here in the request language, without writing or clearing
					// caches.
					if (onlyFixupContent) {
						return metadata.buildDesignMeta(RequestContext.get().getLang().toString());
					}
					clearListSchemaConfigCache(metadata);

					clearListItemConfig(metadata);

					clearSubRuntimeMeta(metadata);

					if (!warnInfo.isEmpty()) {
						result.put("id", metadata.getId());
						result.put("warning", true);
						result.put("message", result.get("message") + String.join(" ", warnInfo));
					}
					// The writer result must hold a Boolean "success". A missing value fails
					// unboxing and is handled by the catch below, which rolls back.
					success = (Boolean) result.get("success");
					if(success && Objects.nonNull(entityMetadata)) {
						// Serialized with localeId, which is always "zh_CN" here.
						content.put("entitymeta", serializeToMap(entityMetadata, "NoCodeModel", localeId));
						newlyFields = getNewlyFields(oldMetadata,metadata);
					} 
				} catch (Exception e) {
					log.warn(e);
					h.markRollback();
					result.put("success", false);
					result.put("errors", e.getMessage());
					return result;
				}
			}
			// This runs after the transaction has ended, so a failure here does not undo the saved
			// metadata. A "权限不足" exception here propagates out of this method. Rules are cloned
			// from templateConfig.sourceId to the form id.
			if (isTemplate) {
				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> config = (Map<String, Object>) content.get("templateConfig");
					String src = (String) config.get("sourceId");
					String formid = (String) content.get("id");
					RuleServiceHelper.cloneRules(src, formid);
					NoCodeTemplateUtil.saveFormTemplate(content);
				} catch (Exception ex) {
					if (ex.getMessage().contains("权限不足")) {
						throw ex;
					}
					ErrorInfo info = new ErrorInfo();
					info.setError(ex.getMessage());
					info.setLevel(2);
					info.setType("formmeta");
					metadata.addError(info);
					result.put("success", false);
					result.put("errors", metadata.getBuildErrors());
					return result;
				}
				content.remove("saveAsTemplate");
				content.remove("templateConfig");
			}
			// Also outside the transaction; the code rule is saved whenever the entity has a
			// bill-number field.
			if (entityMetadata != null && SYS_FIELD_HANDLER.existBillNoField(entityMetadata.getItems())) {
				CodeRuleService.create().saveCodeRule(formMetadata);
			}
			if(newlyFields!=null && !newlyFields.isEmpty() && success) {
				reclaimNewFields(metadata.getBizappId(), metadata.getId(),newlyFields);
			}
			return result;
		}
	}

	/**
	 * Runs the save pipeline with isDraft false and onlyFixupContent true. The non-draft fixups
	 * run, but validation errors do not stop it, and nothing is written.
	 */
	public Map<String, Object> fixupContent(Map<String, Object> content, Map<String, Object> oldContent) {

		return saveDesignMetadata(content, oldContent, false, false, true);
	}

	/**
	 * 自定义角色已对查看、编辑、新增权限隐藏部分字段时，新增字段同样隐藏
	 */
	private void reclaimNewFields(String appid, String formId, Set<String> newFields) {
		Set<String> newly = null;
		List<Role> roles = NoCodePermissionServiceHelper.getRoleByAppId(appid);
		HashSet<String> pSet = Sets.newHashSet(FuncPermItemEnum.view.getId(), FuncPermItemEnum.edit.getId(),
				FuncPermItemEnum.input.getId());
		for (Role role : roles) {
			RolePerm r = NoCodePermissionServiceHelper.getRolePerm(role.getId());
			AppUseTypeEnum type = r.getAppUseType();
			if (AppUseTypeEnum.CUSTOM.equals(type)) {
				Map<String, EntityPerm> map = r.getEntityNumberPermMap();
				if (map.containsKey(formId)) {
					EntityPerm perm = map.get(formId);
					boolean flag = false;
					for (String p : pSet) {
						PermItem item = (PermItem) perm.getPermItemMap().get(p);
						if (item != null) {
							Set<String> hides = item.getNoPermProperties();
							if (!hides.isEmpty()) {
								if (newly == null) {
									newly = newFields;
									// An empty newFields ends the whole scan at the first item
									// that would need it.
									if (newly.isEmpty()) {
										return;
									}
								}
								hides.addAll(newly);
								flag = true;
							}
						}
					}
					if (flag) {
						NoCodePermissionServiceHelper.saveRolePerm(r);
					}
				}
			}
		}
	}

	
	/**
	 * Compares control keys only. For example, old {a, b} and new {b, c} give {c}.
	 */
	private Set<String> getNewlyFields(AbstractMetadata oldMetadata,AbstractMetadata metadata){
		List<ControlAp<?>> items1 = ((FormMetadata)oldMetadata).getItems();
		List<ControlAp<?>> items2 = ((FormMetadata)metadata).getItems();
		Set<String> set1 = items1.stream().map(AbstractElement::getKey).collect(Collectors.toSet());
		Set<String> set2 = items2.stream().map(AbstractElement::getKey).collect(Collectors.toSet());
		set2.removeAll(set1);
		return set2;
	}
	
	private void clearListItemConfig(AbstractMetadata metadata) {
		String id = metadata.getId();
		// One cache entry per form id, dropped after each save so the list item config is rebuilt.
		String cacheKey = String.format("nocode:listItemConfig:%s", id);
		NoCodeCacheService.getInstance().remove(cacheKey);
	}
	
	private void clearListSchemaConfigCache(
			AbstractMetadata formMeta) {
		String id = formMeta.getId();
		String listSchemaKey =  NoCodeCacheHelper.getCacheKey("list/schema", id);
		NoCodeCacheService.getInstance().remove(listSchemaKey);
	}
}
