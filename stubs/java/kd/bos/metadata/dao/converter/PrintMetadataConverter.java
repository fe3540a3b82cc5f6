// Stand-in for the host platform's print template converter: a print layout is read as a form.
package kd.bos.metadata.dao.converter;

public class PrintMetadataConverter extends FormMetadataConverter {
}
