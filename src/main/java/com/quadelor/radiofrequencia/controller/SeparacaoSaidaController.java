/*
 * Forwards the separation and checking operations for service orders (OS) to one
 * MsSqlControlSeparacaoSaida instance, and returns its results unchanged. Callers get the
 * controller through getSeparacaoSaidaController, which builds it on the first call and hands back
 * that same object afterwards. So every caller shares one data-access object. Most methods pass
 * their arguments straight through. getEnderecosSugeridosToGrade adds a fixed filter and sort
 * order. concluirOS combines several status updates into one closing step. Committing or rolling
 * back the writes is left to the code that calls commitTran or rollbackTran.
 */
package com.quadelor.radiofrequencia.controller;

import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.bd.MsSqlControlSeparacaoSaida;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

public final class SeparacaoSaidaController 
{
	/**
	 * Single shared instance. It stays null until getSeparacaoSaidaController first runs, and is
	 * reused by every later call.
	 */
	private static SeparacaoSaidaController controller;
	/**
	 * Data-access object that every method here forwards to. It is assigned once in the
	 * constructor, so commitTran and rollbackTran act on the same object the earlier read and
	 * write calls used.
	 */
	private MsSqlControlSeparacaoSaida msSqlControlSeparacaoSaida;
	
	/**
	 * Private so that instances can only come from getSeparacaoSaidaController, which keeps the
	 * single shared object.
	 */
	private SeparacaoSaidaController()
	{
		msSqlControlSeparacaoSaida = MsSqlControlSeparacaoSaida.getInstance();
	}
	
	/**
	 * The first call builds the controller and, through the constructor, fetches the data-access
	 * instance. Each later call returns that stored object without building a new one.
	 */
	public static SeparacaoSaidaController getSeparacaoSaidaController()
	{
		if (controller == null) controller = new SeparacaoSaidaController(); 
		
		return controller;
	}

	public Integer getOperadorAbertura(Integer idOS) 
	{
		return msSqlControlSeparacaoSaida.getOperadorAbertura(idOS);
	}
	
	/**
	 * Only the order id is passed, so the operator value recorded for the opening comes from the
	 * data layer, not from this caller.
	 */
	public boolean setOperadorAbertura(Integer idOS) 
	{
		return msSqlControlSeparacaoSaida.setOperadorAbertura(idOS);
	}

	public boolean selecionarOS(Integer idOS) 
	{
		return msSqlControlSeparacaoSaida.selecionarOS(idOS);
	}

	public String getSituacaoOS(Integer idOS) 
	{
		return msSqlControlSeparacaoSaida.getSituacaoOS(idOS);
	}

	public Integer getProcessoID(Integer idOS) 
	{
		return msSqlControlSeparacaoSaida.getProcessoID(idOS);
	}

	public boolean isEnderecoMovelDisponivel(Integer enderecoID, Integer idOS) 
	{
		return msSqlControlSeparacaoSaida.isEnderecoMovelDisponivel(enderecoID, idOS);
	}
	
	public boolean isProdutoRastreavel(Integer id) 
	{
		return msSqlControlSeparacaoSaida.isProdutoRastreavel(id);
	}

	public Integer getRastreabilidadePendenteID(Integer movEnderecosItemID, Integer modeloID) 
	{
		return msSqlControlSeparacaoSaida.getRastreabilidadePendenteID(movEnderecosItemID, modeloID);
	}

	public void atualizaGradeChecagem(CadastroNavegacaoGrade grid) 
	{
		msSqlControlSeparacaoSaida.atualizaGradeChecagem(grid);
	}

	public void populaGradeProdutos(Integer idOS, CadastroNavegacaoGrade gradeOS, int tipoOperacao) 
	{
		msSqlControlSeparacaoSaida.populaGradeProdutos(idOS, gradeOS,tipoOperacao);
	}

	/**
	 * Narrows the product's addresses with a fixed SQL filter: EstTipo must be 'F' and
	 * EstIsEntrada must be null or 0. Results are ordered by EstOrdem, then Estoque, and loaded
	 * into the given grid.
	 */
	public void getEnderecosSugeridosToGrade(Integer modeloID, CadastroNavegacaoGrade grade) 
	{
		msSqlControlSeparacaoSaida.getEnderecosDoProdutoToGrade(modeloID, grade, "EstTipo='F' AND ISNULL(EstIsEntrada,0)=0", "EstOrdem, Estoque");
	}

	public Integer getMEndEnderecoID(Integer idOS) 
	{
		return msSqlControlSeparacaoSaida.getMEndEnderecoID(idOS);
	}

	public Integer getVolumesItemsMovEnderecoID(Integer processoId, Integer nrVolume) 
	{
		return msSqlControlSeparacaoSaida.getVolumesItemsMovEnderecoID(processoId, nrVolume);
	}

	public String getEstoqueEAN(Integer estoqueID) 
	{
		return msSqlControlSeparacaoSaida.getEstoqueEAN(estoqueID);
	}

	public boolean isEstoqueEntrada(Integer estoqueID) 
	{
		return msSqlControlSeparacaoSaida.isEstoqueEntrada(estoqueID);
	}
	
	/**
	 * tipoOperacao is forwarded unchanged. This class does not check its range, so the data layer
	 * decides what each operation type counts.
	 */
	public BigDecimal getQuantidadeChecadaProdutoUnitario(Integer movEnderecosItemID, int tipoOperacao) 
	{
		return msSqlControlSeparacaoSaida.getQuantidadeChecadaProdutoUnitario(movEnderecosItemID, tipoOperacao);
	}

	/**
	 * The list of separation areas is passed through as given, and an empty list is not rejected
	 * here. getEstoqueFixoID takes the same pair of arguments.
	 */
	public Integer getEstoqueMovelID(String ean, ArrayList<String> areasSeparacao) 
	{
		return msSqlControlSeparacaoSaida.getEstoqueMovelID(ean, areasSeparacao);
	}

	public Integer getChecagemMovEnderecoID(Integer estoqueID)
	{
		return msSqlControlSeparacaoSaida.getChecagemMovEnderecoID(estoqueID);
	}

	public BigDecimal getSaldoProdutoEndereco(Integer modeloID, Integer estoqueID) 
	{
		return msSqlControlSeparacaoSaida.getSaldoProdutoEndereco(modeloID, estoqueID);
	}

	public boolean atualizaMEndEnderecoID(Integer idOS, Integer estoqueID) 
	{
		return msSqlControlSeparacaoSaida.atualizaMEndEnderecoID(idOS, estoqueID);
	}

	/**
	 * No method in this class calls commitTran or rollbackTran itself. This includes concluirOS
	 * and the insert, remove and update methods. Ending a group of writes is the job of the code
	 * using the controller.
	 */
	public void commitTran() 
	{
		msSqlControlSeparacaoSaida.commitTran();
	}

	public void rollbackTran() 
	{
		msSqlControlSeparacaoSaida.rollbackTran();
	}

	public boolean verificaConclusaoOS(Integer idOS) 
	{
		return msSqlControlSeparacaoSaida.verificaConclusaoOS(idOS);
	}

	public Integer getModeloID(String ean)
	{
		return msSqlControlSeparacaoSaida.getModeloID(ean);
	}

	public Integer getOSIDByProcessoID(int processoId) 
	{
		return msSqlControlSeparacaoSaida.getOSIDByProcessoID(processoId);
	}

	public boolean isValidaOSOrigemID(int idOS, int idOSOrigemID) 
	{
		return msSqlControlSeparacaoSaida.isValidaOSOrigemID(idOS, idOSOrigemID);
	}

	/**
	 * The Object[] comes back exactly as the data layer builds it. The number and meaning of its
	 * elements are defined there, and the same holds for getModeloUnitarioIDEndereco.
	 */
	public Object[] getModeloUnitarioID(Integer idOS, Integer modeloID, BigDecimal multiplicador) 
	{
		return msSqlControlSeparacaoSaida.getModeloUnitarioID(idOS, modeloID, multiplicador);
	}

	public Object[] getModeloUnitarioIDEndereco(Integer estoqueID, Integer modeloID, BigDecimal multiplicador) 
	{
		return msSqlControlSeparacaoSaida.getModeloUnitarioIDEndereco(estoqueID, modeloID, multiplicador);
	}

	public Integer getMovEnderecosItemID(Integer idOS, Integer modeloIDTraduzido) 
	{
		return msSqlControlSeparacaoSaida.getMovEnderecosItemID(idOS, modeloIDTraduzido);
	}
	
	public Integer getMovEnderecosItemIDWithProcessoID(Integer idOS, Integer modeloID, Integer processoID) 
	{
		return msSqlControlSeparacaoSaida.getMovEnderecosItemIDWithProcessoID(idOS, modeloID, processoID);
	}
	
	public Integer getMovEnderecosItemIDWithMovEnderecosItemID(Integer idOS, Integer modeloID, Integer movEnderecosItemID) 
	{
		return msSqlControlSeparacaoSaida.getMovEnderecosItemIDWithMovEnderecosItemID(idOS, modeloID, movEnderecosItemID);
	}
	
	public BigDecimal getQuantidadeRestanteProduto(Integer movEnderecosItemID, int tipoOperacao) 
	{
		return msSqlControlSeparacaoSaida.getQuantidadeRestanteProduto(movEnderecosItemID, tipoOperacao);
	}

	/**
	 * All seven arguments are forwarded in the same order. The Integer returned is whatever id or
	 * result the data layer produces for the inserted detail.
	 */
	public Integer insereProdutoDetalhes(Integer modeloID, BigDecimal multiplicador, Integer enderecoOrigemID, 
										Integer enderecoDestinoID, Integer movEnderecosItemID,	int tipoOperacao, 
										Integer volumesItemID) 
	{
		return msSqlControlSeparacaoSaida.insereProdutoDetalhes(modeloID, multiplicador, enderecoOrigemID, 
																	enderecoDestinoID, movEnderecosItemID, 
																	tipoOperacao, volumesItemID);
	}

	public boolean insereNoEndereco(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID,
									Integer enderecoDestinoID, Integer modeloID, BigDecimal novaQuantidade) 
	{
		return msSqlControlSeparacaoSaida.insereNoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID,
															enderecoDestinoID, modeloID, novaQuantidade);
	}

	/**
	 * Matches insereNoEndereco's argument list, except that the address given is the stock being
	 * taken from, not the destination.
	 */
	public boolean removeDoEndereco(Integer processoID, Integer movEnderecosItemID,	Integer movEnderecosItemsDetalheID,
									Integer estoqueID, Integer modeloID, BigDecimal novaQuantidade) 
	{
		return msSqlControlSeparacaoSaida.removeDoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID,
															estoqueID, modeloID, novaQuantidade);
	}

	public boolean descarregaSeparacaoDaOrigem(Integer idOS, Integer estoqueOrigemID, Integer estoqueDestinoID) 
	{
		return msSqlControlSeparacaoSaida.descarregaSeparacaoDaOrigem(idOS, estoqueOrigemID, estoqueDestinoID);
	}

	public boolean isEtiquetaLida(Integer idOS, Integer volumesItemID) 
	{
		return msSqlControlSeparacaoSaida.isEtiquetaLida(idOS, volumesItemID);
	}

	public Integer getEstoqueFixoID(String ean, ArrayList<String> areasSeparacao) 
	{
		return msSqlControlSeparacaoSaida.getEstoqueFixoID(ean, areasSeparacao);
	}

	public boolean isEstoqueFixo(Integer estoqueID) 
	{
		return msSqlControlSeparacaoSaida.isEstoqueFixo(estoqueID); 
	}

	public Integer getEnderecoLegadoID(Integer estoqueID) 
	{
		return msSqlControlSeparacaoSaida.getEnderecoLegadoID(estoqueID);
	}

	public boolean validaEnderecoDestinoProcesso(Integer movEnderecosItemID, Integer processoID, Integer estoqueID, Integer modeloID) 
	{
		return msSqlControlSeparacaoSaida.validaEnderecoDestinoProcesso(movEnderecosItemID, processoID, estoqueID, modeloID);
	}

	public Object[] getEnderecoModeloByEtiqueta(Integer idOS, Integer processoID, Integer nrVolume) 
	{
		return msSqlControlSeparacaoSaida.getEnderecoModeloByEtiqueta(idOS, processoID, nrVolume);
	}

	public ArrayList<Map<String, Object>> getEtiquetaFaltaChecar(Integer idOS, Integer processoID, Integer nrVolume) 
	{
		return msSqlControlSeparacaoSaida.getEtiquetaFaltaChecar(idOS, processoID, nrVolume);
	}

	public boolean setVinculoEtiquetaChecagem(Integer idOS, Integer processoID, Integer nrVolume, Integer modeloID) 
	{
		return msSqlControlSeparacaoSaida.setVinculoEtiquetaChecagem(idOS, processoID, nrVolume, modeloID);
	}

	public boolean existeChecagemColeta(Integer idOS) 
	{
		return msSqlControlSeparacaoSaida.existeChecagemColeta(idOS);
	}
	
	public ArrayList<Map<String, Object>> getResultadoChecagemColeta(Integer idOS)
	{
		return msSqlControlSeparacaoSaida.getResultadoChecagemColeta(idOS);
	}
	
	public ArrayList<Map<String, Object>> getResultadoChecagemSaida(Integer idOS)
	{
		return msSqlControlSeparacaoSaida.getResultadoChecagemSaida(idOS);
	}
	
	public ArrayList<Integer> verificaCubagemOS(Integer idOS) 
	{
		return msSqlControlSeparacaoSaida.verificaCubagemOS(idOS);
	}

	public boolean isProcessoCarregado(Integer processoID) 
	{
		return msSqlControlSeparacaoSaida.isProcessoCarregado(processoID);
	}

	public boolean isProcessoBloqueado(Integer processoID) 
	{
		return msSqlControlSeparacaoSaida.isProcessoBloqueado(processoID);
	}

	public Integer getProcessoFaseID(Integer processoID) 
	{
		return msSqlControlSeparacaoSaida.getProcessoFaseID(processoID);
	}

	/**
	 * Closes an order by running a chain of status updates. Each && short-circuits, so the first
	 * update that returns false stops the chain.
	 */
	public boolean concluirOS(Integer idOS, String statusFinal) 
	{
		// The comparison ignores case, so "p" and "P" both take this branch. statusFinal itself is
		// passed on in its original case. A null statusFinal throws NullPointerException here.
		if (statusFinal.toUpperCase().equals("P"))
		{
			// For "P", only the order's status and its closing operator are set. Items and details
			// keep their current status.
			if (	setSituacaoOS(idOS, statusFinal) &&
					setOperadorFechamento(idOS) 	
					)
			{
				return true;
			}
		}
		else if (	setSituacaoOS(idOS, statusFinal) &&
					setSituacaoOSItems(idOS, new String[]{ "L" }, statusFinal) &&
					setSituacaoOSDetalhes(idOS, new String[]{ "L" }, statusFinal) &&
					setOperadorFechamento(idOS) 
					)
		{
			return true;
		}
		// Reached when any step fails. Steps that already succeeded are not undone here, so the
		// caller must use rollbackTran to discard them.
		return false;
	}
	
	public boolean setSituacaoOS(Integer idOS, String status) 
	{
		return msSqlControlSeparacaoSaida.setSituacaoOS(idOS, status);
	}

	/**
	 * antigoStatus lists the current statuses that qualify for the change. concluirOS passes only
	 * {"L"}.
	 */
	public boolean setSituacaoOSDetalhes(Integer idOS, String[] antigoStatus, String novoStatus) 
	{
		return msSqlControlSeparacaoSaida.setSituacaoOSDetalhes(idOS, antigoStatus, novoStatus);
	}

	public boolean setSituacaoOSItems(Integer idOS, String[] antigoStatus, String novoStatus) 
	{
		return msSqlControlSeparacaoSaida.setSituacaoOSItems(idOS, antigoStatus, novoStatus);
	}

	public Integer getOperadorFechamento(Integer idOS) 
	{
		return msSqlControlSeparacaoSaida.getOperadorFechamento(idOS);
	}
	
	public boolean setOperadorFechamento(Integer idOS) 
	{
		return msSqlControlSeparacaoSaida.setOperadorFechamento(idOS);
	}

	public Object getDataAbertura(Integer idOS) 
	{
		return msSqlControlSeparacaoSaida.getDataAbertura(idOS);
	}

	public boolean setDataAbertura(Integer idOS) {
		
		return msSqlControlSeparacaoSaida.setDataAbertura(idOS);
	}
	
	/**
	 * The array is returned as built by the data layer. This method neither reads nor changes its
	 * contents.
	 */
	public Object[] faltaEtiqueta(Integer idOS)
	{
		return msSqlControlSeparacaoSaida.faltaEtiqueta(idOS);
	}

	/**
	 * The object name string is forwarded without any checking or trimming.
	 */
	public boolean objetoExiste(String nomeObjeto)
	{
		return msSqlControlSeparacaoSaida.objetoExiste(nomeObjeto);
	}
}
