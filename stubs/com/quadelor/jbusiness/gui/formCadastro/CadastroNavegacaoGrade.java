/*
 * Substitui a classe com.quadelor.jbusiness.gui.formCadastro.CadastroNavegacaoGrade da biblioteca
 * do fabricante, que não se pode obter: uma grade só de leitura que mostra as linhas de um
 * SysEscopo, com os rótulos do SQL por cabeçalho (ver README, "stubs/").
 */

package com.quadelor.jbusiness.gui.formCadastro;

import com.quadelor.sys.escopo.SysEscopo;

import java.awt.BorderLayout;
import java.awt.FontMetrics;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class CadastroNavegacaoGrade extends JPanel {

	private static final long serialVersionUID = 1L;

	protected JTable jTable;

	/** A second table over the same model, which the subclass sizes with the first one. */
	protected JTable jTableHeader;

	private SysEscopo sysEscopo;

	public CadastroNavegacaoGrade() {
		setLayout(new BorderLayout());
		jTable = new JTable(new CadastroNavegacaoModel());
		jTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		jTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (sysEscopo != null)
					sysEscopo.setRegistroAtual(jTable.getSelectedRow());
			}
		});
		jTableHeader = new JTable(jTable.getModel());
		add(new JScrollPane(jTable), BorderLayout.CENTER);
	}

	/**
	 * Called after each load that gives columns.
	 */
	public void redimensionaColunas() {
	}

	public void setSysEscopo(SysEscopo sysEscopo) {
		this.sysEscopo = sysEscopo;
		sysEscopo.setOuvinte(new Runnable() {
			@Override
			public void run() {
				carrega();
			}
		});
		carrega();
	}

	public SysEscopo getSysEscopo() {
		return sysEscopo;
	}

	/**
	 * Runs the current scope's query again.
	 */
	public void filtroReaplicar() {
		if (sysEscopo != null)
			sysEscopo.invalidaSysRegistros();
	}

	private void carrega() {
		List<SysEscopo.SysRegistro> registros = sysEscopo.getSysRegistrosVisiveis();
		List<String> rotulos = sysEscopo.getRotulos();
		Object[][] dados = new Object[registros.size()][];
		for (int l = 0; l < dados.length; l++) {
			dados[l] = new Object[rotulos.size()];
			for (int c = 0; c < rotulos.size(); c++)
				dados[l][c] = registros.get(l).getValor(c);
		}
		CadastroNavegacaoModel modelo = new CadastroNavegacaoModel();
		modelo.setDataVector(dados, rotulos.toArray());
		FontMetrics metricas = jTable.getFontMetrics(jTable.getFont());
		modelo.larguras = new int[rotulos.size()];
		for (int c = 0; c < rotulos.size(); c++) {
			int largura = metricas.stringWidth(rotulos.get(c));
			for (Object[] linha : dados)
				largura = Math.max(largura, metricas.stringWidth(String.valueOf(linha[c] != null ? linha[c] : "")));
			modelo.larguras[c] = largura + 12;
		}
		jTable.setModel(modelo);
		jTableHeader.setModel(modelo);
		if (modelo.getColumnCount() > 0)
			redimensionaColunas();
		revalidate();
		repaint();
	}

	/**
	 * The id of the selected row, 0 when none is selected.
	 */
	public int getId() {
		return getId(jTable.getSelectedRow());
	}

	/**
	 * The row's id is its first column's value; 0 for a row out of range or a value that is not a
	 * number.
	 */
	public int getId(int linha) {
		if (linha < 0 || linha >= jTable.getRowCount() || jTable.getColumnCount() == 0)
			return 0;
		Object valor = jTable.getModel().getValueAt(linha, 0);
		if (valor instanceof Number)
			return ((Number) valor).intValue();
		try {
			return valor != null ? Integer.parseInt(valor.toString().trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getSelectedRow() {
		return jTable.getSelectedRow();
	}

	/**
	 * Selects the row with that id; with none, nothing stays selected.
	 */
	public void selectSysRegistroId(Integer id) {
		jTable.clearSelection();
		if (id == null || id == 0)
			return;
		for (int l = 0; l < jTable.getRowCount(); l++) {
			if (getId(l) == id) {
				jTable.setRowSelectionInterval(l, l);
				jTable.scrollRectToVisible(jTable.getCellRect(l, 0, true));
				return;
			}
		}
	}

	public static class CadastroNavegacaoModel extends DefaultTableModel {

		private static final long serialVersionUID = 1L;

		private int[] larguras = new int[0];

		@Override
		public boolean isCellEditable(int linha, int coluna) {
			return false;
		}

		/**
		 * The value every row shares in the column, or "MULTIPLOS_VALORES" when they differ.
		 */
		public Object getValorPadrao(int coluna) {
			Object padrao = getRowCount() > 0 ? getValueAt(0, coluna) : null;
			for (int l = 1; l < getRowCount(); l++) {
				Object valor = getValueAt(l, coluna);
				if (padrao == null ? valor != null : !padrao.equals(valor))
					return "MULTIPLOS_VALORES";
			}
			return padrao;
		}

		/**
		 * The width in pixels that fits the column's label and values.
		 */
		public int getColumnWidth(int coluna) {
			return coluna < larguras.length ? larguras[coluna] : 0;
		}

	}

}
