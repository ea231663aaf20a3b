/*
 * Overrides the inherited column resizing so that, in a grid with more than one row and more than
 * five columns, columns whose default value is not the MULTIPLOS_VALORES marker get zero preferred
 * width. After rebuilding the columns from the model, it sets each column's width from the model
 * and then resizes the header and table viewports to their new preferred sizes.
 */
package com.quadelor.radiofrequencia.gui.formCadastro;

import javax.swing.table.TableColumn;

public class CadastroNavegacaoGrade extends com.quadelor.jbusiness.gui.formCadastro.CadastroNavegacaoGrade {

	@Override
	public void redimensionaColunas() {
		boolean b;
		// The current adjusting flag is saved here and restored at the end, so the header and
		// table selection models leave this method in the state they entered it.
		b = jTable.getSelectionModel().getValueIsAdjusting();
		jTableHeader.getSelectionModel().setValueIsAdjusting(true);
		jTable.getSelectionModel().setValueIsAdjusting(true);

		jTableHeader.createDefaultColumnsFromModel();
		jTable.createDefaultColumnsFromModel();

		CadastroNavegacaoModel dtm = (CadastroNavegacaoModel) jTable.getModel();

		int rowCount = dtm.getRowCount();
		int colCount = dtm.getColumnCount();

		TableColumn tc = jTableHeader.getColumnModel().getColumn(0);
		tc.sizeWidthToFit();
		int tcWidth = 0;

		// Both bounds are checked so that a model reporting more columns than the column model
		// holds cannot index past the last TableColumn.
		for (int i = 0; i < colCount && i < jTable.getColumnModel().getColumnCount(); i++) {

			Object valPadrao = dtm.getValorPadrao(i);
			tcWidth = dtm.getColumnWidth(i);

			if(valPadrao != "MULTIPLOS_VALORES" && rowCount > 1 && colCount > 5) {
				tcWidth = 0;
			}

			jTable.getColumnModel().getColumn(i).setPreferredWidth(tcWidth);

		}
		
		// Clearing the fixed size lets getPreferredSize below recompute it from the new column
		// widths.
		jTableHeader.setPreferredSize(null);
		jTable.setPreferredSize(null);

		jTableHeader.setPreferredScrollableViewportSize(jTableHeader.getPreferredSize());
		jTable.setPreferredScrollableViewportSize(jTable.getPreferredSize());


		jTableHeader.getSelectionModel().setValueIsAdjusting(b);
		jTable.getSelectionModel().setValueIsAdjusting(b);

	}
}
