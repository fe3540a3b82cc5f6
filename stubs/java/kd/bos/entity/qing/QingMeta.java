// Stand-in for the host platform's analysis (qing) metadata of a form; the analysis service fills it.
package kd.bos.entity.qing;

public class QingMeta {
}
