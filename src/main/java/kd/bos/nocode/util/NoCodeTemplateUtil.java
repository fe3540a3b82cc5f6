/*
 * Stores and queries no-code templates, each a record in bos_nocode_templateconfig typed as a form
 * template or an app template. saveFormTemplate and saveAppTemplate stamp the type (and, for
 * forms, the app and form ids) into a config map and pass it to saveTemplate. saveTemplate loads
 * or creates the record, trims and sanitizes its text, replaces its domain and trade rows, then
 * has saveNoCodeTemplate write it along with its user and org links. getUserTemplates and
 * getOrgTemplates fill a caller-owned set with the ids of templates visible to the current user;
 * getOrgTemplates skips ids already in the set, so the user lookup is meant to run first. The
 * remaining methods check name clashes, block changes to template apps, lazily create a hidden app
 * for form templates, and count template uses.
 */
package kd.bos.nocode.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.DBVersion;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.constant.TemplateTypeEnum;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 无代码表单模板工具类
 */
public class NoCodeTemplateUtil {

    /**
     * Field key whose value is TYPE_FORM or TYPE_APP; it is public so callers such as exist can
     * filter by it.
     */
    public final static String  PROP_TYPE          = "type";

    public final static String  TYPE_FORM          = TemplateTypeEnum.FORM.getCode();

    public final static String   TYPE_APP          = TemplateTypeEnum.APP.getCode(); //应用模板

    private final static String  PROP_ID           = "id";

    private final static String  PROP_APPID        = "appid";

    private final static String  PROP_FORMID       = "formid";

    private final static String  PROP_NAME         = "name";

    private final static String  PROP_DESC         = "desc";

    private final static String PROP_NUMBER        = "number";

    private final static String  PROP_IMAGE        = "image";
    private final static String  PROP_ICON         = "icon";
    private final static String  PROP_TAG          = "tag";

    private final static String  PROP_ORG          = "org";

    private final static String  PROP_DOMAINS      = "domains";

    private final static String  PROP_TRADES       = "trades";

    private static final Log     log               = LogFactory.getLog(NoCodeTemplateUtil.class);

    /**
     * The permission check runs before the content map is read or changed.
     */
    public static void saveFormTemplate(Map<String,Object> content){

        NoCodePermHelper.verifyPlatManage();

        // The content must carry a templateConfig map, which is changed in place: the outer
        // bizappid and id become appid and formid, overriding any such keys already in the config.
        Map<String,Object> config = (Map<String,Object>)content.get("templateConfig");
        config.put(PROP_APPID, content.get("bizappid"));
        config.put(PROP_FORMID, content.get("id"));
        config.put(PROP_TYPE, TYPE_FORM);
        saveTemplate(config);
    }

    public static void saveAppTemplate(Map<String,Object> dataMap){

        // Changes the caller's map in place before saving it.
        dataMap.put(PROP_TYPE, TYPE_APP);
        // 保存应用模板表
        saveTemplate(dataMap);
    }

    public static void saveTemplate(Map<String,Object> config){

        // The presence of an id key selects an update of an existing record; its absence selects
        // an insert with a freshly generated id.
        boolean add = false;
        DynamicObject dao = null;
        if(config.containsKey(PROP_ID)){
            Object id = config.get(PROP_ID);
            dao = BusinessDataServiceHelper.loadSingle(id, "bos_nocode_templateconfig");
            if(dao == null){
                // An id that matches no record fails instead of silently creating a new template.
                throw new RestApiException("template id: " + id + " not found");
            }
        }else{
            // Source, app, form, creation time, creator, type and org are set only on insert, so
            // later updates cannot change them.
            add = true;
            dao = BusinessDataServiceHelper.newDynamicObject("bos_nocode_templateconfig");
            dao.set(PROP_ID, DBServiceHelper.genGlobalLongId());
            dao.set("sourceid", config.get("sourceId"));
            dao.set(PROP_APPID, config.get(PROP_APPID));
            dao.set(PROP_FORMID, config.get(PROP_FORMID));
            dao.set("createdate", System.currentTimeMillis());
            dao.set("creator", RequestContext.get().getCurrUserId());
            dao.set(PROP_TYPE,config.get(PROP_TYPE));
            // The user named IERP gets a fixed org label; every other user gets the localized name
            // of the root org, loaded from cache.
            if(RequestContext.get().getUserName().equals("IERP")){
                dao.set(PROP_ORG,"示例机构");
            }
            else{
                long org = OrgUnitServiceHelper.getRootOrgId();
                DynamicObject bosOrg = BusinessDataServiceHelper.loadSingleFromCache(org, "bos_org");
                dao.set(PROP_ORG,bosOrg.getLocaleString(PROP_NAME).toString());
            }
        }
        String name = StringUtil.cleanXSSParam((String)config.get(PROP_NAME));
        // Long names are cut to 47 characters plus "...", so a 60-character name is stored as
        // exactly 50 characters.
        if(name.length() > 50){
            name = name.substring(0, 47) + "...";
        }
        //处理描述
        String desc = (String)config.get(PROP_DESC);
        // A null or empty description is stored unchanged; one over 500 characters becomes 497
        // characters plus "...", which is 500.
        if(StringUtils.isNotEmpty(desc)){
            desc = StringUtil.cleanXSSParam(desc);
            if(desc.length() > 500){
                desc = desc.substring(0, 497) + "...";
            }
        }
        dao.set(PROP_NAME, name);
        dao.set(PROP_DESC, desc);

        //领域
        if(config.containsKey(PROP_DOMAINS)){
            // Domains are replaced only when the key is present: an empty list clears them, while
            // an absent key keeps the existing rows.
            DynamicObjectCollection domains = dao.getDynamicObjectCollection(PROP_DOMAINS);
            domains.clear();
            for(String domain : (Iterable<String>)config.get(PROP_DOMAINS)){
                DynamicObject td = new DynamicObject(domains.getDynamicObjectType());
                // Each domain id becomes one row that references base data through fbasedataid_id.
                td.set("fbasedataid_id", domain);
                domains.add(td);
            }
        }

        //行业
        if(config.containsKey(PROP_TRADES)){
            // Trades follow the same replace-only-when-present rule as domains.
            DynamicObjectCollection trades = dao.getDynamicObjectCollection(PROP_TRADES);
            trades.clear();
            for(String trade : (Iterable<String>)config.get(PROP_TRADES)){
                DynamicObject td = new DynamicObject(trades.getDynamicObjectType());
                td.set("fbasedataid_id", trade);
                trades.add(td);
            }
        }

        // Image, icon and tag are overwritten only when their keys are present, so an update
        // without them keeps the stored values.
        if(config.containsKey(PROP_IMAGE)){
            dao.set(PROP_IMAGE, config.get(PROP_IMAGE));
        }
        if(config.containsKey(PROP_ICON)){
            dao.set(PROP_ICON, config.get(PROP_ICON));
        }
        if(config.containsKey(PROP_TAG)){
            dao.set(PROP_TAG,config.get(PROP_TAG));
        }
        // When users or orgs are absent, these sets stay empty, and saveNoCodeTemplate then
        // deletes every existing link of that kind and writes none.
        Set<Long> oids = new HashSet<>();
        Set<Long> uids = new HashSet<>();
        if(config.containsKey("users")){
            List<Map<String,Object>> users = (List<Map<String,Object>>)config.get("users");
            // Each entry's id must be a numeric string; Long.parseLong throws before anything is
            // saved, and duplicate ids collapse in the set.
            uids = users.stream().map(u-> (String)u.get("id")).map(Long::parseLong).collect(Collectors.toSet());
        }
        if(config.containsKey("orgs")){
            List<Map<String,Object>> orgs = (List<Map<String,Object>>)config.get("orgs");
            oids = orgs.stream().map(u-> (String)u.get("id")).map(Long::parseLong).collect(Collectors.toSet());
        }

        // 保存模板信息，保存用户和组织
        saveNoCodeTemplate(dao,uids,oids);

        //表单样板额外处理
        if(add && NoCodeTemplateUtil.TYPE_FORM.equals(dao.getString(NoCodeTemplateUtil.PROP_TYPE))){
            // Only newly added form templates get a unit relation linking the form to the app's
            // first function packet. This runs in its own new transaction, separate from the
            // template save, so a failure here rolls back only the relation row.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                    String appid = dao.getString(PROP_APPID);
                    AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appid, false);
                    // Takes the first packet, so an app with none fails here, and the error is
                    // rethrown as a RestApiException.
                    AppFunctionPacketElement appFunctionPacketElement = appMetadata.getAppFunctionPackets().get(0);
                    String bizUnitId = appFunctionPacketElement.getId();
                    dObject.set("bizapp", appid);
                    dObject.set("bizunit", bizUnitId);
                    dObject.set("form", dao.get(PROP_FORMID));
                    SaveServiceHelper.save(new DynamicObject[] { dObject });
                } catch (Exception e) {
                    h.markRollback();
                    throw new RestApiException(e);
                }
            }
        }
    }

    /**
     * Adds the ids of templates linked directly to the current user.
     */
    public static void getUserTemplates(Set<Long> ret){

        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("userId","=",userId);
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_nocode_tpl_user", "templateid", filter.toArray());
        Set<Long> ids = Arrays.stream(users).map(e -> e.getLong("templateid")).collect(Collectors.toSet());
        ret.addAll(ids);

    }
    /**
     * Adds templates linked to orgs for which the current org appears in the subordinate list
     * returned for that linked org. Ids already in ret are excluded by the query.
     */
    public static void getOrgTemplates(Set<Long> ret){

        long orgId = RequestContext.get().getOrgId();
        QFilter filter = new QFilter("templateid","not in",ret);
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_nocode_tpl_org", "orgId,templateid", new QFilter[]{filter});
        Set<Long> collect = Arrays.stream(orgs).map(dy->dy.getLong("orgId")).collect(Collectors.toSet());
        // One call fetches the subordinate lists for all linked orgs at once, keyed by org id.
        Map<Long, List<Long>> orgmap = OrgUnitServiceHelper.getAllSubordinateOrgMap(1L, new ArrayList<>(collect), true);
        for(DynamicObject org : orgs){
            Long oid = org.getLong("orgId");
            Long templateid = org.getLong("templateid");
            // A template linked to several matching orgs is added only once.
            if(!ret.contains(templateid) && orgmap.get(oid).contains(orgId)){
                ret.add(templateid);
            }
        }
    }

    /**
     * Saves the template, deletes its old org and user links, then inserts the new ones, all in
     * one new transaction. Any exception marks it for rollback, so the template save and the link
     * changes succeed or fail together.
     */
    private static void saveNoCodeTemplate(DynamicObject dao, Set<Long> uids , Set<Long> oids) {
        TXHandle handle = TX.requiresNew();
        try{
            SaveServiceHelper.save(new DynamicObject[]{dao});
            List<DynamicObject> orgs = new ArrayList<>(oids.size());
            List<DynamicObject> users = new ArrayList<>(uids.size());
            for(Long oid : oids){
                DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_nocode_tpl_org");
                org.set("orgid", oid);
                org.set("templateid", dao.getLong("id"));
                orgs.add(org);
            }
            for(Long uid : uids){
                DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_nocode_tpl_user");
                user.set("userid", uid);
                user.set("templateid", dao.getLong("id"));
                users.add(user);
            }
            //保存之前先删除
            DeleteServiceHelper.delete("bos_nocode_tpl_org", new QFilter[] {new QFilter("templateid", "=", dao.getLong("id"))});
            DeleteServiceHelper.delete("bos_nocode_tpl_user", new QFilter[] {new QFilter("templateid", "=", dao.getLong("id"))});

            SaveServiceHelper.save(orgs.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(users.toArray(new DynamicObject[0]));
        }catch (Exception e){
            handle.markRollback();
            throw e;
        }
        finally {
            // The handle is closed in every case; close applies the rollback mark set in the
            // catch.
            handle.close();
        }
    }


    /**
     * Returns true only when a template has both this exact name and this type.
     */
    public static boolean exist(Object name , Object type){
        QFilter filter1 = new QFilter(PROP_NAME, "=", name);
        QFilter filter2 = new QFilter(PROP_TYPE, "=", type);
        return QueryServiceHelper.exists("bos_nocode_templateconfig", new QFilter[]{filter1, filter2});
    }
    
    public static Set<String> queryTemplateAppIds() {
        return NcEntityTypeUtil.queryTemplateAppIds();
    }
    
    /**
     * Queries the full set of template app ids on every call.
     */
    public static boolean isTemplate(String appid) {
        return queryTemplateAppIds().contains(appid);
    }
    
    /**
     * 判断基于模板的应用不允许业务调整
     */
    public static void templateCheck(RestApiParam param) {
        // The request's app number is matched against the template app ids; a match rejects the
        // change.
        String appid = param.getAppNumber();
        Set<String> templates = queryTemplateAppIds();
        
        if (templates.contains(appid)) {
            throw new RestApiException("模板应用不支持修改");
        }
    }
    
    /**
     * Looks the hidden app up from cache first. On a miss, it checks again without the cache
     * inside a class-wide lock, so concurrent callers in this process create the app at most once.
     */
    public static String queryFormTemplateAppId() {
        QFilter filter = new QFilter("number", "=", "nocode_fromtemplate_app");
        DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", "id",
            new QFilter[] {filter});
        if (app == null) {
            synchronized (NoCodeTemplateUtil.class) {
                QFilter f = new QFilter("number", "=", "nocode_fromtemplate_app");
                boolean exists = QueryServiceHelper.exists("bos_devportal_bizapp", new QFilter[] {f});
                if (exists) {
                    // 已由其他请求创建，重新读取
                    app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id", new QFilter[] {f});
                } else {
                    // Returns the id of the newly created app without reading it back.
                    return createFormTemplateApp();
                }
            }
        }
        assert app != null;
        return app.getString("id");
    }

    /**
     * Creates the hidden app under the nocode business cloud with the fixed number
     * nocode_fromtemplate_app, which is what later lookups search for.
     */
    private static String createFormTemplateApp() {

        QFilter filter = new QFilter("number", "=", "nocode");
        DynamicObject noCodeCloud = BusinessDataServiceHelper.loadSingle("bos_devportal_bizcloud", "id",
            new QFilter[] {filter});
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        String version = DBVersion.getVer();
        app.set("version", version);
        app.set("dbroute", "secd");
        app.set("bizcloud", noCodeCloud);
        app.set("usertype", 1);
        app.set("deploystatus", 2);
        app.set("mainformtype", 0);
        app.set("isv", ISVService.getISVInfo().getId());
        app.set("number", "nocode_fromtemplate_app");
        String id = FormMetaUtil.genIdUrlFriendly();
        app.set("id", id);
        app.set("name", "无代码表单模板隐藏应用");
        app.set("description", "无代码表单模板隐藏应用");
        AppMetadata appMetadata = FormMetaUtil.createNewAppMeta(app);
        Map<String, Object> resultMap = AppMetaServiceHelper.save(appMetadata);
        // Only a non-empty result whose success flag is false counts as failure; an empty result
        // map is treated as success.
        if ((resultMap.size() > 0) && !Boolean.parseBoolean(resultMap.get("success").toString()))
            throw new RestApiException(resultMap.get("message").toString());

        return id;
    }
    /**
     * 使用次数加1
     * @param templateid 模板id
     */
    public static void addUseTimes(String templateid){
        //降级，忽略错误
        try{
            // The increment happens inside SQL, so concurrent uses do not overwrite each other's
            // counts.
            String sql = "update t_nocode_template_config set ffrequency = ffrequency + 1 where fid = ?";
            DB.execute(DBRoute.of("sys"), sql,new Object[] {Long.parseLong(templateid)});
        }catch (Exception e){
            // Parse and database errors are both logged at debug level and swallowed, so counting
            // never breaks the caller.
            log.debug("模板使用次数增加失败:"+e.getMessage());
        }

    }

}
