package javax.wbem;

/**
 * Stand-in for javax.wbem.WBEMOperation of the WBEM API (JSR 48): the operations named in error reports.
 */
public enum WBEMOperation {
	CREATEINSTANCE, DELETEINSTANCE, ENUMERATEINSTANCES, EXECQUERY, MODIFYINSTANCE, OPENASSOCIATORS,
	OPENENUMERATEINSTANCES, OPENREFERENCES
}
