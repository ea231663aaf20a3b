-- Stand-in for the ERP's database on Microsoft SQL Server, which can't be had here: an H2
-- database in memory (MSSQLServer mode), created at connect by the default profile of
-- resource/conexao.properties. It holds only what the start reads: the stand-in user's Usuarios
-- row and that user's groups (ids of resource/config.properties' gruposID_* keys). No other ERP
-- table and no dbo function is here, so the jobs' SQL takes the program's own error path.
CREATE TABLE IF NOT EXISTS Usuarios (Usuario_ID INT PRIMARY KEY, Usuario VARCHAR(60), USFilialID INT);
CREATE TABLE IF NOT EXISTS UsuariosGrupos (UGUsuarioID INT, UGGrupoID INT, PRIMARY KEY (UGUsuarioID, UGGrupoID));
MERGE INTO Usuarios KEY (Usuario_ID) VALUES (1, 'operador', 1);
MERGE INTO UsuariosGrupos KEY (UGUsuarioID, UGGrupoID) VALUES (1, 101), (1, 102), (1, 103), (1, 104), (1, 105), (1, 106), (1, 107), (1, 108), (1, 109);
