/*
 * Loads resource/config.properties from the execution path into a lazily created singleton holding
 * screen sizes, stock-movement status IDs, comma-separated area lists, access-group ID lists and
 * performance-logging flags. getConfig creates the instance under a class lock, but the
 * constructor publishes it only when init has read the file, so after a failed read getConfig
 * returns null and the next call tries again. With autoReload on, each later getConfig call
 * checksums the file through CrcCalc and reruns init when the checksum changes. Process phase IDs
 * do not come from the file: each getter asks DefaultController once and caches the answer.
 * checkPermission combines the group lists with DefaultController's membership test.
 */
package com.quadelor.radiofrequencia.model;

import com.quadelor.UtilString;
import com.quadelor.jbusiness.sys.SysRuntime;
import com.quadelor.radiofrequencia.Security;
import com.quadelor.radiofrequencia.controller.DefaultController;
import com.quadelor.radiofrequencia.util.CrcCalc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;

public final class Config {

  /**
   * Path relative to the execution directory, built with the platform separator; init uses it to
   * read the file and refreshCrc uses it to checksum the file, so both always look at the same
   * file.
   */
  private static final String ARQUIVO_CONFIG = File.separator + "resource" + File.separator + "config.properties";
  /**
   * Volatile so a thread that passes the unlocked null check in getConfig sees the instance
   * another thread wrote inside the lock. It stays null until an init call succeeds.
   */
  private static volatile Config instance = null;
  /**
   * Checksum of the file as last seen by refreshCrc; null until the first refreshCrc call, which
   * only records it as the baseline.
   */
  private Integer crc = null;

  /**
   * True only when the trimmed value is exactly "1"; read again on every init, so a reload can
   * also switch reloading off.
   */
  private boolean autoReload;
  /**
   * Screen sizes stay 0 when their key is missing or fails UtilString.isNumeric.
   */
  private int telaWidth;
  private int telaHeight;
  private int telaMensagemWidth;
  private int telaMensagemHeight;

  /**
   * Phase IDs are never read from the file; each is filled on first use by its getter and is not
   * cleared by init, so a reload keeps the cached values.
   */
  private Integer procFaseID_Receb_EmAvaliacao;
  private Integer procFaseID_Receb_Checagem;
  private Integer procFaseID_Receb_Pendencia;
  private Integer procFaseID_Receb_LibPendencia;
  private Integer procFaseID_Receb_EstPendencia;
  private Integer procFaseID_Receb_Estocado;
  private Integer procFaseID_Receb_Liberado;

  private Integer procFaseID_RecebOutros_Checagem;
  private Integer procFaseID_RecebOutros_Pendencia;
  private Integer procFaseID_RecebOutros_Armazenagem;
  private Integer procFaseID_RecebOutros_Finalizado;

  private Integer procFaseID_Venda_SeparacaoLiberada;

  private Integer procFaseID_Ressupr_RessuprIniciado;
  private Integer procFaseID_Ressupr_Coleta;
  private Integer procFaseID_Ressupr_Suprimento;
  private Integer procFaseID_Ressupr_RessuprimentoFinalizado;

  /**
   * Null when the key is absent or empty; callers of these getters must allow for null.
   */
  private Integer movEstoqueStatus_Receb;

  private Integer movEstoqueStatus_Ressupr;
  private Integer movEstoqueStatus_NaoAfetaMov;
  private Integer movEstoqueStatus_Rastrea;
  private Integer movEstoqueRastrea_AuxEstoqueId;

  /**
   * Null when the key is missing or empty; otherwise it holds the trimmed, non-blank entries in
   * file order.
   */
  private ArrayList<String> areasEstoque;

  /**
   * One list of group IDs per access group, ordered by the enum's declaration order. A group with
   * no usable token in the file has no entry, so get returns null for it.
   */
  private TreeMap<Security.GruposAcesso, ArrayList<Integer>> gruposID;

  private Integer estoqueAjusteID;

  /**
   * The origin and destination area lists below are filled the same way as areasEstoque, each from
   * the key of the same name.
   */
  private ArrayList<String> areasOrigemRessuprimento;

  private ArrayList<String> areasDestinoRessuprimento;

  private ArrayList<String> areasOrigemArmazenagem;

  private ArrayList<String> areasDestinoArmazenagem;

  private ArrayList<String> areasOrigemSaida;

  private ArrayList<String> areasDestinoSaida;
  private boolean logPerformanceToScreen;
  private boolean logPerformanceToFile;

  /**
   * Runs only inside getConfig's lock. Assigning instance after init succeeds means a failed read
   * never publishes a half-filled object.
   */
  private Config() {

    if(init())
        instance = this;  
  }

  private boolean init()
  {
      // init also serves reloads. Fields are overwritten only when their key has a usable value,
      // so a key removed from the file keeps its old value on the live instance. The exception is
      // gruposID, which is rebuilt from scratch.
      Properties pro = new Properties();
      try {
          String caminho_arquivo = SysRuntime.getPathExecucao() + ARQUIVO_CONFIG;
          File arquivo = new File(caminho_arquivo);
          // try-with-resources closes the stream before parsing starts. A missing or unreadable
          // file raises an IOException that is caught at the end of the method, so init returns
          // false.
          try (InputStream in = new FileInputStream(arquivo)) {
            pro.load(in);
          }

          // Absent or empty keeps the previous value. For example, "1" and " 1 " give true, while
          // "true" or "0" give false.
          String autoReloadStr = pro.getProperty("autoReload");
          if (autoReloadStr != null) {
            if (!autoReloadStr.isEmpty()) {
              autoReload = autoReloadStr.trim().equals("1");
            }
          }
          String telaWidthStr = pro.getProperty("telaWidth");
          if (telaWidthStr != null) {
            // Only values passing UtilString.isNumeric are converted; anything else leaves the
            // field as it was rather than failing the load.
            if (UtilString.isNumeric(telaWidthStr)) {
              telaWidth = Integer.valueOf(telaWidthStr);
            }
          }
          String telaHeightStr = pro.getProperty("telaHeight");
          if (telaHeightStr != null) {
            if (UtilString.isNumeric(telaHeightStr)) {
              telaHeight = Integer.valueOf(telaHeightStr);
            }
          }
          String telaMensagemWidthStr = pro.getProperty("telaMensagemWidth");
          if (telaMensagemWidthStr != null) {
            if (UtilString.isNumeric(telaMensagemWidthStr)) {
              telaMensagemWidth = Integer.valueOf(telaMensagemWidthStr);
            }
          }
          String telaMensagemHeightStr = pro.getProperty("telaMensagemHeight");
          if (telaMensagemHeightStr != null) {
            if (UtilString.isNumeric(telaMensagemHeightStr)) {
              telaMensagemHeight = Integer.valueOf(telaMensagemHeightStr);
            }
          }

          // Unlike the screen sizes, these status values are converted without a numeric check. A
          // value Integer.valueOf rejects, such as one with a trailing space, throws
          // NumberFormatException, which the IOException handler does not catch, so the exception
          // leaves init and getConfig.
          String movEstoqueStatus_RecebStr = pro.getProperty("movEstoqueStatus_Receb");
          if (movEstoqueStatus_RecebStr != null) {
            if (!movEstoqueStatus_RecebStr.isEmpty()) {
              movEstoqueStatus_Receb = Integer.valueOf(movEstoqueStatus_RecebStr);
            }
          }
          String movEstoqueStatus_RessuprStr = pro.getProperty("movEstoqueStatus_Ressupr");
          if (movEstoqueStatus_RessuprStr != null) {
            if (!movEstoqueStatus_RessuprStr.isEmpty()) {
              movEstoqueStatus_Ressupr = Integer.valueOf(movEstoqueStatus_RessuprStr);
            }
          }
          String movEstoqueStatus_NaoAfetaMovStr = pro.getProperty("movEstoqueStatus_NaoAfetaMov");
          if (movEstoqueStatus_NaoAfetaMovStr != null) {
            if (!movEstoqueStatus_NaoAfetaMovStr.isEmpty()) {
              movEstoqueStatus_NaoAfetaMov = Integer.valueOf(movEstoqueStatus_NaoAfetaMovStr);
            }
          }
          String movEstoqueStatus_RastreaStr = pro.getProperty("movEstoqueStatus_Rastrea");
          if (movEstoqueStatus_RastreaStr != null) {
            if (!movEstoqueStatus_RastreaStr.isEmpty()) {
              movEstoqueStatus_Rastrea = Integer.valueOf(movEstoqueStatus_RastreaStr);
            }
          }
          String movEstoqueRastrea_AuxEstoqueIdStr = pro.getProperty("movEstoqueRastrea_AuxEstoqueId");
          if (movEstoqueRastrea_AuxEstoqueIdStr != null) {
            if (!movEstoqueRastrea_AuxEstoqueIdStr.isEmpty()) {
              movEstoqueRastrea_AuxEstoqueId = Integer.valueOf(movEstoqueRastrea_AuxEstoqueIdStr);
            }
          }

          // Splits on commas and trims each piece, dropping blanks. For example, "A1, ,B2," gives
          // [A1, B2]. A value of only commas gives an empty list rather than null.
          String areasEstoqueStr = pro.getProperty("areasEstoque");
          if (areasEstoqueStr != null) {
            if (!areasEstoqueStr.isEmpty()) {
              areasEstoque = new ArrayList<>();
              for (String str : areasEstoqueStr.split(",")) {
                str = str.trim();
                if (!str.isEmpty()) {
                  areasEstoque.add(str);
                }
              }
            }
          }

          // A new map on every init, so a reload drops groups that were removed from the file
          // instead of keeping stale IDs.
          gruposID = new TreeMap<>();

          // Each gruposID_* key fills the group of the same name with the same steps. For example,
          // "3, x,5" gives [3, 5]: the bad token "x" prints its NumberFormatException and is
          // skipped, without aborting the load.
          String gruposIDRecebimentoStr = pro.getProperty("gruposID_Recebimento");
          if (gruposIDRecebimentoStr != null) {

            if (!gruposIDRecebimentoStr.isEmpty()) {
              for (String grupoIDStr : gruposIDRecebimentoStr.split(",")) {

                grupoIDStr = grupoIDStr.trim();
                if (!grupoIDStr.isEmpty()) {
                  try {

                    // The list is created before the token is parsed, so a value holding only bad
                    // tokens, such as "x", leaves the group mapped to an empty list rather than
                    // absent.
                    if (gruposID.get(Security.GruposAcesso.RECEBIMENTO) == null) {
                      gruposID.put(Security.GruposAcesso.RECEBIMENTO, new ArrayList<>());
                    }

                    gruposID.get(Security.GruposAcesso.RECEBIMENTO).add(new Integer(grupoIDStr));
                  } catch (Exception objException) {
                    System.out.println(objException.toString());
                  }
                }
              }

            }
          }

          // Same parsing as the receiving groups, keyed to ARMAZENAGEM; each token's failure is
          // contained by its own try block.
          String gruposID_Armazenagem = pro.getProperty("gruposID_Armazenagem");
          if (gruposID_Armazenagem != null) {

            if (!gruposID_Armazenagem.isEmpty()) {
              for (String grupoIDStr : gruposID_Armazenagem.split(",")) {

                grupoIDStr = grupoIDStr.trim();
                if (!grupoIDStr.isEmpty()) {
                  try {

                    if (gruposID.get(Security.GruposAcesso.ARMAZENAGEM) == null) {
                      gruposID.put(Security.GruposAcesso.ARMAZENAGEM, new ArrayList<>());
                    }

                    gruposID.get(Security.GruposAcesso.ARMAZENAGEM).add(new Integer(grupoIDStr));
                  } catch (Exception objException) {
                    System.out.println(objException.toString());
                  }
                }
              }

            }
          }

          String gruposID_TransferenciaSaldo = pro.getProperty("gruposID_TransferenciaSaldo");
          if (gruposID_TransferenciaSaldo != null) {

            if (!gruposID_TransferenciaSaldo.isEmpty()) {
              for (String grupoIDStr : gruposID_TransferenciaSaldo.split(",")) {

                grupoIDStr = grupoIDStr.trim();
                if (!grupoIDStr.isEmpty()) {
                  try {

                    if (gruposID.get(Security.GruposAcesso.TRANSFERENCIA_SALDO) == null) {
                      gruposID.put(Security.GruposAcesso.TRANSFERENCIA_SALDO, new ArrayList<>());
                    }

                    gruposID.get(Security.GruposAcesso.TRANSFERENCIA_SALDO).add(new Integer(grupoIDStr));
                  } catch (Exception objException) {
                    System.out.println(objException.toString());
                  }
                }
              }

            }
          }

          String gruposID_RemanejamentoEndereco = pro.getProperty("gruposID_RemanejamentoEndereco");
          if (gruposID_RemanejamentoEndereco != null) {

            if (!gruposID_RemanejamentoEndereco.isEmpty()) {
              for (String grupoIDStr : gruposID_RemanejamentoEndereco.split(",")) {

                grupoIDStr = grupoIDStr.trim();
                if (!grupoIDStr.isEmpty()) {
                  try {

                    if (gruposID.get(Security.GruposAcesso.REMANEJAMENTO_ENDERECO) == null) {
                      gruposID.put(Security.GruposAcesso.REMANEJAMENTO_ENDERECO, new ArrayList<>());
                    }

                    gruposID.get(Security.GruposAcesso.REMANEJAMENTO_ENDERECO).add(new Integer(grupoIDStr));
                  } catch (Exception objException) {
                    System.out.println(objException.toString());
                  }
                }
              }

            }
          }

          String gruposID_AjusteEstoque = pro.getProperty("gruposID_AjusteEstoque");
          if (gruposID_AjusteEstoque != null) {

            if (!gruposID_AjusteEstoque.isEmpty()) {
              for (String grupoIDStr : gruposID_AjusteEstoque.split(",")) {

                grupoIDStr = grupoIDStr.trim();
                if (!grupoIDStr.isEmpty()) {
                  try {

                    if (gruposID.get(Security.GruposAcesso.AJUSTE_ESTOQUE) == null) {
                      gruposID.put(Security.GruposAcesso.AJUSTE_ESTOQUE, new ArrayList<>());
                    }

                    gruposID.get(Security.GruposAcesso.AJUSTE_ESTOQUE).add(new Integer(grupoIDStr));
                  } catch (Exception objException) {
                    System.out.println(objException.toString());
                  }
                }
              }

            }
          }

          // The suffix letter carries over directly: gruposID_RessuprimentoC fills RESSUPRIMENTOC
          // and gruposID_RessuprimentoR fills RESSUPRIMENTOR.
          String gruposID_RessuprimentoC = pro.getProperty("gruposID_RessuprimentoC");
          if (gruposID_RessuprimentoC != null) {

            if (!gruposID_RessuprimentoC.isEmpty()) {
              for (String grupoIDStr : gruposID_RessuprimentoC.split(",")) {

                grupoIDStr = grupoIDStr.trim();
                if (!grupoIDStr.isEmpty()) {
                  try {

                    if (gruposID.get(Security.GruposAcesso.RESSUPRIMENTOC) == null) {
                      gruposID.put(Security.GruposAcesso.RESSUPRIMENTOC, new ArrayList<>());
                    }

                    gruposID.get(Security.GruposAcesso.RESSUPRIMENTOC).add(new Integer(grupoIDStr));
                  } catch (Exception objException) {
                    System.out.println(objException.toString());
                  }
                }
              }

            }
          }

          String gruposID_RessuprimentoR = pro.getProperty("gruposID_RessuprimentoR");
          if (gruposID_RessuprimentoR != null) {

            if (!gruposID_RessuprimentoR.isEmpty()) {
              for (String grupoIDStr : gruposID_RessuprimentoR.split(",")) {

                grupoIDStr = grupoIDStr.trim();
                if (!grupoIDStr.isEmpty()) {
                  try {

                    if (gruposID.get(Security.GruposAcesso.RESSUPRIMENTOR) == null) {
                      gruposID.put(Security.GruposAcesso.RESSUPRIMENTOR, new ArrayList<>());
                    }

                    gruposID.get(Security.GruposAcesso.RESSUPRIMENTOR).add(new Integer(grupoIDStr));
                  } catch (Exception objException) {
                    System.out.println(objException.toString());
                  }
                }
              }

            }
          }

          String gruposID_Saida = pro.getProperty("gruposID_Saida");
          if (gruposID_Saida != null) {

            if (!gruposID_Saida.isEmpty()) {
              for (String grupoIDStr : gruposID_Saida.split(",")) {

                grupoIDStr = grupoIDStr.trim();
                if (!grupoIDStr.isEmpty()) {
                  try {

                    if (gruposID.get(Security.GruposAcesso.SAIDA) == null) {
                      gruposID.put(Security.GruposAcesso.SAIDA, new ArrayList<>());
                    }

                    gruposID.get(Security.GruposAcesso.SAIDA).add(new Integer(grupoIDStr));
                  } catch (Exception objException) {
                    System.out.println(objException.toString());
                  }
                }
              }

            }
          }

          String gruposID_Enderecamento = pro.getProperty("gruposID_Enderecamento");
          if (gruposID_Enderecamento != null) {

            if (!gruposID_Enderecamento.isEmpty()) {
              for (String grupoIDStr : gruposID_Enderecamento.split(",")) {

                grupoIDStr = grupoIDStr.trim();
                if (!grupoIDStr.isEmpty()) {
                  try {

                    if (gruposID.get(Security.GruposAcesso.ENDERECAMENTO) == null) {
                      gruposID.put(Security.GruposAcesso.ENDERECAMENTO, new ArrayList<>());
                    }

                    gruposID.get(Security.GruposAcesso.ENDERECAMENTO).add(new Integer(grupoIDStr));
                  } catch (Exception objException) {
                    System.out.println(objException.toString());
                  }
                }
              }

            }
          }

          // Parsed outside any inner try, so a non-integer value escapes init the same way as the
          // status values above.
          String estoqueAjusteIDStr = pro.getProperty("estoqueAjusteID");
          if (estoqueAjusteIDStr != null) {
            if (!estoqueAjusteIDStr.isEmpty()) {

              estoqueAjusteID = new Integer(estoqueAjusteIDStr);

            }
          }

          // Each of these list keys is replaced only when present and non-empty. On reload, a key
          // that has been deleted keeps its previous list.
          String areasOrigemRessuprimentoStr = pro.getProperty("areasOrigemRessuprimento");
          if (areasOrigemRessuprimentoStr != null) {
            if (!areasOrigemRessuprimentoStr.isEmpty()) {
              areasOrigemRessuprimento = new ArrayList<>();
              for (String str : areasOrigemRessuprimentoStr.split(",")) {
                str = str.trim();
                if (!str.isEmpty()) {
                  areasOrigemRessuprimento.add(str);
                }
              }
            }
          }

          String areasDestinoRessuprimentoStr = pro.getProperty("areasDestinoRessuprimento");
          if (areasDestinoRessuprimentoStr != null) {
            if (!areasDestinoRessuprimentoStr.isEmpty()) {
              areasDestinoRessuprimento = new ArrayList<>();
              for (String str : areasDestinoRessuprimentoStr.split(",")) {
                str = str.trim();
                if (!str.isEmpty()) {
                  areasDestinoRessuprimento.add(str);
                }
              }
            }
          }

          String areasOrigemArmazenagemStr = pro.getProperty("areasOrigemArmazenagem");
          if (areasOrigemArmazenagemStr != null) {
            if (!areasOrigemArmazenagemStr.isEmpty()) {
              areasOrigemArmazenagem = new ArrayList<>();
              for (String str : areasOrigemArmazenagemStr.split(",")) {
                str = str.trim();
                if (!str.isEmpty()) {
                  areasOrigemArmazenagem.add(str);
                }
              }
            }
          }

          String areasDestinoArmazenagemStr = pro.getProperty("areasDestinoArmazenagem");
          if (areasDestinoArmazenagemStr != null) {
            if (!areasDestinoArmazenagemStr.isEmpty()) {
              areasDestinoArmazenagem = new ArrayList<>();
              for (String str : areasDestinoArmazenagemStr.split(",")) {
                str = str.trim();
                if (!str.isEmpty()) {
                  areasDestinoArmazenagem.add(str);
                }
              }
            }
          }

          String areasOrigemSaidaStr = pro.getProperty("areasOrigemSaida");
          if (areasOrigemSaidaStr != null) {
            if (!areasOrigemSaidaStr.isEmpty()) {
              areasOrigemSaida = new ArrayList<>();
              for (String str : areasOrigemSaidaStr.split(",")) {
                str = str.trim();
                if (!str.isEmpty()) {
                  areasOrigemSaida.add(str);
                }
              }
            }
          }

          String areasDestinoSaidaStr = pro.getProperty("areasDestinoSaida");
          if (areasDestinoSaidaStr != null) {
            if (!areasDestinoSaidaStr.isEmpty()) {
              areasDestinoSaida = new ArrayList<>();
              for (String str : areasDestinoSaidaStr.split(",")) {
                str = str.trim();
                if (!str.isEmpty()) {
                  areasDestinoSaida.add(str);
                }
              }
            }
          }

          // Same "1"-only rule as autoReload; an absent key keeps the previous flag.
          String logPerformanceToScreenStr = pro.getProperty("logPerformanceToScreen");
          if (logPerformanceToScreenStr != null) {
            if (!logPerformanceToScreenStr.isEmpty()) {
              logPerformanceToScreen = logPerformanceToScreenStr.trim().equals("1");
            }
          }
          String logPerformanceToFileStr = pro.getProperty("logPerformanceToFile");
          if (logPerformanceToFileStr != null) {
            if (!logPerformanceToFileStr.isEmpty()) {
              logPerformanceToFile = logPerformanceToFileStr.trim().equals("1");
            }
          }
        // Reached only after every key has been processed; this is what lets the constructor
        // publish the instance.
        return true;
      } catch (IOException ex) {
        // The failure is only printed. Returning false keeps instance null, so callers of
        // getConfig receive null.
        System.out.println("Erro ao ler o arquivo de propriedades. " + ex.getMessage());
        return false;
      }
  }

  /**
   * Double-checked creation. On the call that creates the instance, the early return skips
   * refreshCrc, so the checksum baseline is recorded on the first later call. If init fails, null
   * is returned here and creation is retried on the next call.
   */
  public static Config getConfig() {

    if (instance == null) {

      synchronized (Config.class) {
        if (instance == null) {
          // o construtor so registra a instancia se a leitura do arquivo der certo
          new Config();
        }
      }

      return instance;
    } else {
      // Checked on every call after the first, so with autoReload on, every getConfig call
      // checksums the whole file.
      if (instance.autoReload) {
        instance.refreshCrc();
      }
    }

    return instance;
  }

  /**
   * Runs without the class lock, and init rewrites fields on the shared instance in place. The
   * return value of init is ignored, so a failed reread leaves the earlier values and the new
   * checksum.
   */
  private void refreshCrc()
  {
      Integer new_crc = CrcCalc.calculate1(SysRuntime.getPathExecucao() + ARQUIVO_CONFIG);
      // The first call only stores the baseline. A file change made between construction and that
      // call is therefore not picked up until the file changes again.
      if(this.crc  == null)
          this.crc = new_crc;
      else
      {
          // Updating crc before init means a reread that throws is not retried until the checksum
          // changes again.
          if(!this.crc.equals(new_crc))
          {
              this.crc = new_crc;
              this.init();
          }
      }
  }
  
  /**
   * The setters change only memory. After a reload, a numeric value in the file overwrites what
   * was set here.
   */
  public int getTelaWidth() {
    return telaWidth;
  }

  public void setTelaWidth(int telaWidth) {
    this.telaWidth = telaWidth;
  }

  public int getTelaHeight() {
    return telaHeight;
  }

  public void setTelaHeight(int telaHeight) {
    this.telaHeight = telaHeight;
  }

  public int getTelaMensagemWidth() {
    return telaMensagemWidth;
  }

  public void setTelaMensagemWidth(int telaMensagemWidth) {
    this.telaMensagemWidth = telaMensagemWidth;
  }

  public int getTelaMensagemHeight() {
    return telaMensagemHeight;
  }

  public void setTelaMensagemHeight(int telaMensagemHeight) {
    this.telaMensagemHeight = telaMensagemHeight;
  }

  /**
   * Return the value from the last successful parse, or null when the key never had a value.
   */
  public Integer getMovEstoqueStatus_Receb() {
    return movEstoqueStatus_Receb;
  }

  public Integer getMovEstoqueStatus_Ressupr() {
    return movEstoqueStatus_Ressupr;
  }

  public Integer getMovEstoqueStatus_NaoAfetaMov() {
    return movEstoqueStatus_NaoAfetaMov;
  }

  public Integer getMovEstoqueStatus_Rastrea() {
    return movEstoqueStatus_Rastrea;
  }

  public Integer getMovEstoqueRastrea_AuxEstoqueId() {
    return movEstoqueRastrea_AuxEstoqueId;
  }

  /**
   * Looked up once through DefaultController.getFaseID with a phase name and a number, then
   * cached. If the lookup yields null, it is repeated on the next call.
   */
  public Integer getProcFaseID_Receb_EmAvaliacao() {
    if(procFaseID_Receb_EmAvaliacao == null)
      procFaseID_Receb_EmAvaliacao = DefaultController.getInstance().getFaseID("Em Avaliação", 35);
    return procFaseID_Receb_EmAvaliacao;
  }

  public Integer getProcFaseID_Receb_Checagem() {
    if(procFaseID_Receb_Checagem == null)
      procFaseID_Receb_Checagem = DefaultController.getInstance().getFaseID("Checagem", 35);
    return procFaseID_Receb_Checagem;
  }

  public Integer getProcFaseID_Receb_Pendencia() {
    if(procFaseID_Receb_Pendencia == null)
      procFaseID_Receb_Pendencia = DefaultController.getInstance().getFaseID("Pendência", 35);
    return procFaseID_Receb_Pendencia;

  }

  public Integer getProcFaseID_Receb_LibPendencia() {
    if(procFaseID_Receb_LibPendencia == null)
      procFaseID_Receb_LibPendencia = DefaultController.getInstance().getFaseID("Liberado com Pendência", 35);
    return procFaseID_Receb_LibPendencia;
  }

  public Integer getProcFaseID_Receb_EstPendencia() {
    if(procFaseID_Receb_EstPendencia == null)
      procFaseID_Receb_EstPendencia = DefaultController.getInstance().getFaseID("Estocado com Pendência", 35);
    return procFaseID_Receb_EstPendencia;
  }

  public Integer getProcFaseID_Receb_Estocado() {
    if(procFaseID_Receb_Estocado == null)
      procFaseID_Receb_Estocado = DefaultController.getInstance().getFaseID("Estocado", 35);
    return procFaseID_Receb_Estocado;
  }

  public Integer getProcFaseID_Receb_Liberado() {
    if(procFaseID_Receb_Liberado == null)
      procFaseID_Receb_Liberado = DefaultController.getInstance().getFaseID("Liberado", 35);
    return procFaseID_Receb_Liberado;
  }

  /**
   * These reuse the phase names "Checagem" and "Pendência" from the receiving getters but pass 225
   * instead of 35, and each result is cached in its own field.
   */
  public Integer getProcFaseID_RecebOutros_Checagem() {
    if(procFaseID_RecebOutros_Checagem == null)
      procFaseID_RecebOutros_Checagem = DefaultController.getInstance().getFaseID("Checagem", 225);
    return procFaseID_RecebOutros_Checagem;
  }

  public Integer getProcFaseID_RecebOutros_Pendencia() {
    if(procFaseID_RecebOutros_Pendencia == null)
      procFaseID_RecebOutros_Pendencia = DefaultController.getInstance().getFaseID("Pendência", 225);
    return procFaseID_RecebOutros_Pendencia;
  }

  public Integer getProcFaseID_RecebOutros_Armazenagem() {
    if(procFaseID_RecebOutros_Armazenagem == null)
      procFaseID_RecebOutros_Armazenagem = DefaultController.getInstance().getFaseID("Armazenagem", 225);
    return procFaseID_RecebOutros_Armazenagem;
  }

  public Integer getProcFaseID_RecebOutros_Finalizado() {
    if(procFaseID_RecebOutros_Finalizado == null)
      procFaseID_RecebOutros_Finalizado = DefaultController.getInstance().getFaseID("Finalizado", 225);
    return procFaseID_RecebOutros_Finalizado;
  }

  public Integer getProcFaseID_Venda_SeparacaoLiberada() {
    if(procFaseID_Venda_SeparacaoLiberada == null)
      procFaseID_Venda_SeparacaoLiberada = DefaultController.getInstance().getFaseID("Separação Liberada", 6);
    return procFaseID_Venda_SeparacaoLiberada;
  }

  /**
   * The "Finalizado" name here is paired with 182, while getProcFaseID_RecebOutros_Finalizado
   * pairs it with 225, so the two lookups are separate.
   */
  public Integer getProcFaseID_Ressupr_RessuprIniciado() {
    if(procFaseID_Ressupr_RessuprIniciado == null)
      procFaseID_Ressupr_RessuprIniciado = DefaultController.getInstance().getFaseID("Iniciado", 182);
    return procFaseID_Ressupr_RessuprIniciado;
  }

  public Integer getProcFaseID_Ressupr_Coleta() {
    if(procFaseID_Ressupr_Coleta == null)
      procFaseID_Ressupr_Coleta = DefaultController.getInstance().getFaseID("Coleta", 182);
    return procFaseID_Ressupr_Coleta;
  }

  public Integer getProcFaseID_Ressupr_Suprimento() {
    if(procFaseID_Ressupr_Suprimento == null)
      procFaseID_Ressupr_Suprimento = DefaultController.getInstance().getFaseID("Suprimento", 182);
    return procFaseID_Ressupr_Suprimento;
  }

  public Integer getProcFaseID_Ressupr_RessuprimentoFinalizado() {
    if(procFaseID_Ressupr_RessuprimentoFinalizado == null)
      procFaseID_Ressupr_RessuprimentoFinalizado = DefaultController.getInstance().getFaseID("Finalizado", 182);
    return procFaseID_Ressupr_RessuprimentoFinalizado;
  }

  /**
   * Return the field itself, not a copy, so a caller's changes are seen by every other user until
   * a reload replaces the list. The result is null when the key was missing.
   */
  public ArrayList<String> getAreasEstoque() {
    return areasEstoque;
  }

  /**
   * The live map; get returns null for a group with no token in the file, and an empty list when
   * every token was bad.
   */
  public TreeMap<Security.GruposAcesso, ArrayList<Integer>> getGruposID() {
    return gruposID;
  }

  public Integer getEstoqueAjusteID() {
    return estoqueAjusteID;
  }

  public ArrayList<String> getAreasOrigemRessuprimento() {
    return areasOrigemRessuprimento;
  }

  public ArrayList<String> getAreasDestinoRessuprimento() {
    return areasDestinoRessuprimento;
  }

  public ArrayList<String> getAreasOrigemArmazenagem() {
    return areasOrigemArmazenagem;
  }

  public ArrayList<String> getAreasDestinoArmazenagem() {
    return areasDestinoArmazenagem;
  }

  public ArrayList<String> getAreasOrigemSaida() {
    return areasOrigemSaida;
  }

  public ArrayList<String> getAreasDestinoSaida() {
    return areasDestinoSaida;
  }

  public boolean isLogPerformanceToScreen() {
    return logPerformanceToScreen;
  }

  public boolean isLogPerformanceToFile() {
    return logPerformanceToFile;
  }

  /**
   * Goes through getConfig rather than this instance, so with autoReload on it may reread the file
   * first. When the group has no entry, null is what gets passed to isMemberOf.
   */
  public boolean checkPermission(Security.GruposAcesso grupoAcesso) {
        return (DefaultController.getInstance().isMemberOf(getConfig().getGruposID().get(grupoAcesso)));
  }

}
