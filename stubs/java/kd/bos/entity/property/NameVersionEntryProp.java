// Stand-in for the host platform's name-version entry property (a system entry of a bill).
package kd.bos.entity.property;

public class NameVersionEntryProp extends EntryProp {
}
