// Stand-in for the host platform's mobile list filter column (MobCommonBaseDataFilterColumnAp).
package kd.bos.metadata.form.mcontrol;

import kd.bos.metadata.filter.CommonFilterColumnAp;

public class MobCommonBaseDataFilterColumnAp extends CommonFilterColumnAp {
}
