// Stand-in for the host platform's rule task: a rule and the rows it runs on.
package kd.bos.entity.rule;

import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;

public class RuleDataEntities {
    public AbstractRule Rule;
    public List<RowDataEntity> DataEntities;
}
