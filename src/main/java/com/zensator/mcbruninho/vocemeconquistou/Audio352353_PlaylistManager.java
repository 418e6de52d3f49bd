package com.zensator.mcbruninho.vocemeconquistou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Responsável por cuidar de todo processo de carregar, expandir e guardar playlists, em background, transparente para o
 * usuário. Esse serviço é executado em uma thread separada da thread da interface do usuário e pode ser acessado
 * através de intents. Demais eventos ocorridos durante a execução são enviados em broadcast intents locais, que podem
 * ser escutados por qualquer receiver registrado com intent filters compatíveis.
 */
public class Audio352353_PlaylistManager extends IntentService {
    /**
     * String em comum entre todas as actions de intents que podem ser requisitadas deste serviço.
     */
    public static final String prefix  = "com.zensator.mcbruninho.vocemeconquistou.Audio352353.PlaylistManager.";

    /**
     * Nome do arquivo de SharedPreferences onde o status do serviço é guardado.
     */
    public static final String prefix_sp = "com.zensator.mcbruninho.vocemeconquistou.Audio352353.PlaylistManager";

    /**
     * Intent action para requisitar que o serviço carregue uma playlist. Passe o path do arquivo para o intent através
     * do campo "FILENAME". Se a chave "MAX_AGE_MILLISECS" também for passada, será utilizada para comparar com a 
     * idade dos dados em cache. Caso o arquivo seja mais velho que a idade máxima fornecida, o carregamento não será
     * efetuado. Caso esta chave não seja passada, a idade máxima é de um dia.
     */
    public static final String ACTION_LOAD = prefix + "action.LOAD";

    /**
     * Intent action para requisitar que o serviço expanda a playlist atual. Passe os respectivos resource IDs em
     * "FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID" e "TRACK_TYPES_RES_ID". Passe o valor 'true' em
     * "SAVE_AFTER_EXPANDING" e o path do arquivo em "FILENAME" caso a playlist deva ser salva após a expansão. 
     */
    public static final String ACTION_EXPAND = prefix + "action.EXPAND";

    /**
     * Intent action para requisitar que o serviço salve a playlist atual. Passe o valor do path do arquivo em 
     * "FILENAME".
     */
    public static final String ACTION_SAVE = prefix + "action.SAVE";

    /**
     * Intent action para requisitar que o serviço cancele qualquer ação em execução.
     */
    public static final String ACTION_CANCEL = prefix + "action.CANCEL";

    /**
     * Intent action enviado em broadcast intents para informar que o serviço carregou uma playlist com sucesso. A chave
     * "FILENAME" vem com o path do arquivo carregado. A chave "PLAYLIST_ID" vem com o ID da playlist carregada.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";

    /**
     * Intent action enviado em broadcast intents para informar que o serviço não conseguiu carregar uma playlist. Em
     * "FILENAME" vem o path do arquivo que teria sido carregado. Em "STATUS" vem o status atual do serviço, que indica
     * a causa da falha da requisição.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Intent action enviado em broadcast intents para informar que o serviço expandiu a lista de todas as músicas.
     * A chave "PLAYLIST_ID" vem com o ID da nova playlist expandida.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Intent action enviado em broadcast intents para informar que o serviço salvou com sucesso a playlist atual.
     * A chave "FILENAME" vem com o path do arquivo salvo.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";

    /**
     * Intent action enviados em broadcast intents para informar sobre erros. Em "STATUS" vem o status atual do
     * serviço, que indica a causa da falha da requisição. O intent pode também vir acompanhado das chaves "FILENAME",
     * com o path do arquivo que estava sendo carregado ou salvo, e "PLAYLIST_ID", com o ID da playlist envolvida.
     */
    public static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";

    /**
     * Chave para o path do arquivo a ser carregado ou salvo. Essa chave está presente em intents das actions 
     * <code>ACTION_LOAD</code>, <code>ACTION_SAVE</code> e nos intent actions de broadcast 
     * <code>BROADCAST_PLAYLIST_LOADED</code>, <code>BROADCAST_PLAYLIST_SAVED</code> e 
     * <code>BROADCAST_ERROR</code>.
     */
    public static final String EXTRA_FILENAME = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME";

    /**
     * Chave para a idade máxima permitida para dados carregados de playlist, usada em intents da action
     * <code>ACTION_LOAD</code>. Seu valor representa o número de milissegundos que podem ter passado desde o
     * salvamento de dados da playlist a ser carregada até este momento, depois do qual os dados são considerados
     * velhos (não mais frescos). Um valor não maior que zero considera todos os dados como frescos.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Chave para o status atual do serviço. Esse status é reportado diretamente em alguns broadcasts de playlist (como
     * um broadcast do action <code>BROADCAST_ERROR</code>, por exemplo). Também está presente nos broadcasts de action
     * <code>BROADCAST_PLAYLIST_NOT_LOADED</code>.
     */
    public static final String EXTRA_STATUS = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS";

    /**
     * Chave para o ID de uma playlist. Este extra existe nos broadcasts <code>BROADCAST_PLAYLIST_LOADED</code>,
     * <code>BROADCAST_PLAYLIST_EXPANDED</code> e, quando conhecido, em <code>BROADCAST_ERROR</code>.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Chave para o <code>resource ID</code> do <code>string-array</code> que contém as filenames do tipo 
     * <code>URI</code> de todas as tracks de uma playlist. Essa chave está presente em intents da action
     * <code>ACTION_EXPAND</code>.
     */
    public static final String EXTRA_FILES_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Chave para o <code>resource ID</code> do <code>string-array</code> que contém os títulos de todas as tracks de 
     * uma playlist. Essa chave está presente em intents da action <code>ACTION_EXPAND</code>.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Chave para o <code>resource ID</code> do <code>string-array</code> que contém as descrições de todas as tracks de 
     * uma playlist. Essa chave está presente em intents da action <code>ACTION_EXPAND</code>.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Chave para o <code>resource ID</code> do <code>string-array</code> que contém os tipos de todas as tracks de 
     * uma playlist. Essa chave está presente em intents da action <code>ACTION_EXPAND</code>.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Chave para o valor <code>boolean</code> para deixar determinar se a playlist deve ser salva após sua expansão.
     * Essa chave está presente em intents da action <code>ACTION_EXPAND</code>.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Objeto empregado para carregamento e salvamento de <code>Playlist</code>s.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Objeto empregado para expansão de playlists para conter todas as tracks.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Indica se o serviço recebeu o evento de <code>cancel</code>. 
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the value last written to SharedPreferences by setStatus; broadcastError and the
     * not-loaded broadcast report this field, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Gerenciador de broadcasts locais usado para informar os resultados das operações.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Última playlist carregada ou expandida por este serviço.
     */
    private static Playlist lastPlaylist = null;

	/**
	 * Cria uma intent do tipo <code>ACTION_LOAD</code> para carregar uma playlist a partir de seu arquivo em 
     * armazenamento persistente através deste <code>Service</code>, sem limite de idade.
     * 
     * @param context Contexto do qual a intent deve ser enviada.
     * @param filename Caminho do arquivo de playlist a ser carregado.
     * @return Intent a partir da qual o serviço pode carregar uma playlist a partir do arquivo especificado em 
     *         <code>filename</code>.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio352353_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero marks every cached file as fresh, so intents built here never reject a
        // playlist for being old, unlike a load intent without this extra, which defaults to one
        // day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
    
    /**
     * Lê o status do Service em seus SharedPreferences.
     *
     * @param context Context a partir do qual o preferences service será obtido.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when nothing was ever stored; a stored name that no longer matches
        // a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(prefix_sp, Context.MODE_PRIVATE);
        
        if (settings != null) {
            if (settings.contains("STATUS"))
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    
    public static String getPrefix() {
        return prefix;
    }

    static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
    
    /**
     * Executa processamentos de persistência em background através de uma <code>IntentService</code>. A ação do
     * parâmetro <code>intent</code> deve ser uma das seguintes:
     * <ul>
     *     <li><code>ACTION_LOAD</code>: carrega a playlist do arquivo passado em <code>EXTRA_FILENAME</code> e manda um broadcast <code>BROADCAST_PLAYLIST_LOADED</code> ou <code>BROADCAST_PLAYLIST_NOT_LOADED</code>. Em caso de erro ou cancelamento, manda <code>BROADCAST_ERROR</code>.
     *     <li><code>ACTION_EXPAND</code>: expande a última playlist com as tracks dos string-arrays indicados pelos resource IDs do intent e manda um broadcast <code>BROADCAST_PLAYLIST_EXPANDED</code>, salvando-a em seguida se requisitado. Em caso de erro ou cancelamento, manda <code>BROADCAST_ERROR</code>.
     *     <li><code>ACTION_SAVE</code>: salva a última playlist no arquivo passado em <code>EXTRA_FILENAME</code> e manda um broadcast <code>BROADCAST_PLAYLIST_SAVED</code>. Em caso de erro, manda <code>BROADCAST_ERROR</code>.
     * </ul>
     *
     * @param intent Uma <code>Intent</code> com uma das ações especificadas acima.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is one day (24 × 60 × 60 × 1000), used only when the extra is
                // absent.
                long max_age_millisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    // Carrega a playlist desde o arquivo, verificando quanto à sua idade
                    playlist = loadPlaylist(filename, max_age_millisec);

                    // Cancellation is checked before the result, because a cancelled load can
                    // still return null and must not be reported as PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        // O carregamento foi cancelado
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Avisar sobre o resultado do carregamento
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcastar o resultado do carregamento
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the one that later EXPAND and SAVE
                                // requests work on.
                                lastPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status holds what loadPlaylist left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, which tells receivers why nothing was loaded.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    // A null or empty filename is an error without touching the file system; the
                    // broadcast then carries no FILENAME extra when it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Obtem a playlist atual para expandir
                Playlist pl = Audio352353_PlaylistManager.getLastPlaylist();
                Playlist expanded = null;
                // Stays empty when there is no playlist; otherwise holds the id of the source
                // playlist so errors can name it after expansion replaces lastPlaylist.
                String oldid = "";
                boolean save_after_expanding =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    oldid = pl.id;

                    // Obtem os resource IDs dos arrays que ira popular a playlist expandida
                    int filesArray = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing resource ID arrives as 0, which is not a valid resource, so
                    // getStringArray would throw Resources.NotFoundException.
                    int titlesArray = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArray = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArray = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename turns saving off; a null filename leaves it on, and
                    // savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filename)) save_after_expanding = false;
            
                    // Only the flag set by ACTION_CANCEL is checked here; an expander cancelled in
                    // onDestroy is caught by the check below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else {
                        // Prepara a expansão
                        if (pl != null) {
                            Resources res = getResources();

                            if (res != null) {
                                expander =
                                    new Playlist.PlaylistExpander(pl.id, pl.name);
                
                                if (expander!= null) {
                                    // Carrega todos os descritores de musica
                                    String[] a_files = res.getStringArray(filesArray);
                                    String[] a_titles = res.getStringArray(titlesArray);
                                    String[] a_descriptions = res.getStringArray(descriptionsArray);
                                    String[] a_trackTypes = res.getStringArray(trackTypesArray);

                                    // Faca a expansao
                                    expander.folder = pl.folder;
                                    expander.repeatMode = pl.repeatMode;
                                    expander.shuffleMode = pl.shuffleMode;
                                    expander.activityClassName = pl.activityClassName;
                                    expanded = expander.addTracks(a_files, a_titles, a_descriptions, a_trackTypes).build();
                                }
                            }
                        }
                    }

                    // Verifica se a expansão foi cancelada e informa o resultado
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldid);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the old playlist pl, before lastPlaylist is
                        // switched to the expanded one.
                        AudioService.onPlaylistExpanded(pl);

                        if (expanded != null) {
                            // Broadcastar o resultado da expansao
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so receivers may see the
                        // expansion before its SAVED or ERROR broadcast.
                        if (save_after_expanding) savePlaylist(expanded, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldid);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist currently is, which may have been set through
                // setLastPlaylist rather than by this service.
                savePlaylist(Audio352353_PlaylistManager.getLastPlaylist(),
                             intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // O cancelamento é tratado em onStartCommand
            }
        }
    }
    
    /**
     * Carrega uma playlist de seu arquivo de armazenamento persistente.
     *
     * @param filename O path do arquivo de playlist a ser lido.
     * @param max_age_millisec A idade máxima permitida para a playlist a ser lida. Um valor não maior que zero (0) considera todos os dados como frescos.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisec) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening the file, so the age does not include time
                // spent reading the header.
                long time = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                	boolean fresh = true;
                	if (max_age_millisec > 0) {
                		long age_millisec = time - loader.timestamp;
                		// A negative age means the saved time lies in the future, for example
                		// after a clock change, and is treated as stale too. Example: saved at
                		// 1000, now 90001000, max 86400000: age 90000000 is more than the max, so
                		// the file is stale.
                		if (age_millisec < 0 || age_millisec > max_age_millisec) {
                			fresh = false;
                		}
                	}
                	if (fresh) {
                		playlist = loader.getPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                	} else {
                		setStatus(PlaylistStatus.STALE);
                	}
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass; in
                // the other order the NOT_FOUND status would never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Salva uma playlist no seu path em armazenamento persistente.
     *
     * @param playlist Playlist a ser salva.
     * @param filename Path do arquivo onde a playlist deve ser salva.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        // Any missing playlist or empty filename falls through to the ERROR_SAVING broadcast
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets onStartCommand cancel this save too; onDestroy skips it while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    // Broadcastar o resultado do salvamento
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Muda o status do Service e salva o status em seus SharedPreferences.
     *
     * @param st Status a ser configurado.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;
        // commit() writes synchronously, so readStatus in other components sees the new status as
        // soon as this returns.
        saveStatus("STATUS", st);
    }
    
    /**
     * Broadcasta uma notificacao de playlist salva.
     *
     * @param filename Path do arquivo que foi salvo.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent notSavedIntent = new Intent();
        notSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        notSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notSavedIntent);
    }

    /**
     * Salva um status de playlist nos SharedPreferences.
     *
     * @param key A chave do valor referencivel.
     * @param st Status a ser salvo.
     */
    private void saveStatus(String key, PlaylistStatus st) {
        SharedPreferences settings = getSharedPreferences(prefix_sp, Context.MODE_PRIVATE);
        
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null) {
                editor.putString(key, st.name());
                editor.commit();
            }
        }
    }

    /**
    * Broadcasta uma notificacao de erro.
    *
    * @param filename Path do arquivo que seria carregado ou salvo quando o erro ocorreu.
    * @param playlist_id ID da playlist que ocasionou o erro.
    */
    private void broadcastError(String filename, String playlist_id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlist_id != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Obtém a última playlist carregada ou expandida por este Service.
     *
     * @return A última playlist carregada ou expandida por este Service, ou a configurada por
     *         <code>setLastPlaylist()</code>. Pode ser <code>null</code>. Não é garantido que esteja em sincronia com
     *         seu arquivo de armazenamento persistente.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    
    /**
     * Confirma quando este Service está expandindo uma playlist.
     *
     * @return <code>true</code> se o status do Service no SharedPreferences for <code>EXPANDING</code>, 
     *         <code>false</code> do contrário.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it works from other components but shows only the last
        // status written, even after the service has stopped.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio352353_PlaylistManager() {
        super("Audio352353_PlaylistManager");
    }

    /**
     * Configura o broadcastManager no evento onCreate.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Responde ao evento onDestroy e cancela tarefas de carregamento e expansão de playlists que possam estar sendo
     * efetuadas no momento. Um salvamento em andamento não é interrompido.
     */
    @Override
    public void onDestroy() {
        // An in-progress save is left alone so that destroying the service does not leave a partly
        // written file.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }
        
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Responde ao evento onStartCommand e processa intents com ACTION_CANCEL, cancelando os processamentos em
     * andamento. Demais intents seguem a ordem normal de processamentos executados em IntentService.
     *
     * @param startIntent Intent que foi passada para <code>startService()</code>. Esse valor pode ser <code>null</code>.
     * @return Valor retornado pela implementação de <code>IntentService</code>.
     * 
     * @see android.app.Service#onStartCommand
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        if (startIntent != null) {
            final String action = startIntent.getAction();
            
            // CANCEL is handled here, on the main thread, because onHandleIntent runs intents one
            // at a time and would only reach it after the current work finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                
                if (expander != null)
                    expander.cancel();
                
                // stopSelf ends the service and triggers onDestroy; intents still queued behind
                // the current one are not processed.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still queued for onHandleIntent, which ignores CANCEL.
        return super.onStartCommand(startIntent, flags, startId);
    }
}
